/*
 * Turns a station JSON answer into a Station. It builds a new JSON object with capitalised members
 * (StationId, Name, Address, Pumps and so on) and lets Gson map that onto Station. Each fuelPrice
 * resource in included becomes one nozzle and each pump resource one pump, and after the loop
 * every pump gets the same nozzle array. A missing member or a member of the wrong type throws a
 * RuntimeException, which is caught so the method returns null instead.
 */
package app.fuel.core.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import app.model.response.Station;

/**
 * Reads a PACE gas-station answer ({"data": {"id", "attributes": {stationName, address, latitude, longitude}},
 * "included": [fuelPrice and pump resources]}) into a Station of type "PaceStation". Every pump offers every
 * fuel price.
 */
public class StationParser {

    /** The station, or null when the answer cannot be read. */
    public static Station parse(Context context, String response) {
        try {
            JsonObject root = JsonParser.parseString(response).getAsJsonObject();
            JsonObject data = root.getAsJsonObject("data");
            JsonObject attributes = data.getAsJsonObject("attributes");
            JsonObject address = attributes.getAsJsonObject("address");
            String id = data.get("id").getAsString();

            JsonArray nozzles = new JsonArray();
            JsonArray pumps = new JsonArray();
            // A missing included array is not a failure: the station comes back with an empty
            // Pumps list.
            JsonArray included = root.has("included") ? root.getAsJsonArray("included") : new JsonArray();
            for (JsonElement element : included) {
                JsonObject resource = element.getAsJsonObject();
                JsonObject values = resource.getAsJsonObject("attributes");
                if ("fuelPrice".equals(resource.get("type").getAsString())) {
                    JsonObject nozzle = new JsonObject();
                    nozzle.addProperty("Type", values.get("fuelType").getAsString());
                    nozzle.addProperty("Name", values.get("productName").getAsString());
                    // Example: price 1.799, currency EUR and unit L give "1.799 EUR/L". Locale.US
                    // keeps the decimal point whatever the device locale.
                    nozzle.addProperty("PriceText", String.format(Locale.US, "%.3f %s/%s",
                            values.get("price").getAsDouble(), values.get("currency").getAsString(),
                            values.get("unit").getAsString()));
                    nozzles.add(nozzle);
                } else if ("pump".equals(resource.get("type").getAsString())) {
                    JsonObject pump = new JsonObject();
                    // getAsInt fails on a non-numeric identifier, which ends the whole parse with
                    // null.
                    pump.addProperty("Number", values.get("identifier").getAsInt());
                    pump.addProperty("WorkstationId", resource.get("id").getAsString());
                    pump.addProperty("Type", "Fuel");
                    pumps.add(pump);
                }
            }
            for (JsonElement pump : pumps) {
                // All pumps share one JsonArray instance rather than a copy each.
                pump.getAsJsonObject().add("Nozzles", nozzles);
            }

            JsonObject station = new JsonObject();
            // The single data id fills all four id members.
            station.addProperty("StationId", id);
            station.addProperty("Id", id);
            station.addProperty("Guid", id);
            station.addProperty("PpoiId", id);
            station.addProperty("Name", attributes.get("stationName").getAsString());
            // Example: street Main St, houseNo 5, postalCode 12345 and city Town give "Main St 5,
            // 12345 Town".
            station.addProperty("Address", address.get("street").getAsString() + " "
                    + address.get("houseNo").getAsString() + ", " + address.get("postalCode").getAsString()
                    + " " + address.get("city").getAsString());
            station.addProperty("Latitude", attributes.get("latitude").getAsDouble());
            station.addProperty("Longitude", attributes.get("longitude").getAsDouble());
            // Environment, StationType and Type are fixed values, not read from the answer.
            station.addProperty("Environment", "Outdoor");
            station.addProperty("StationType", "PaceStation");
            station.addProperty("Type", "FuelStation");
            station.add("Pumps", pumps);
            // A new Gson with no custom adapters is used on each call.
            return new Gson().fromJson(station, Station.class);
        } catch (RuntimeException e) {
            // Malformed JSON or a missing member.
            e.printStackTrace();
            return null;
        }
    }
}
