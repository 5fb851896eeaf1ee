/*
 * Holds one nozzle of a pump as the server sends it, with the vehicle products it can fill. equals
 * and hashCode both use type, name and priceText only, which keeps them consistent for hashed
 * collections.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A nozzle with its product and price. Nozzles with the same product and price are equal, so a set
 * holds each product of a station once.
 */
public class PumpNozzle implements Serializable {
    @SerializedName("Type")
    private String type;
    @SerializedName("Name")
    private String name;
    @SerializedName("PriceText")
    private String priceText;
    @SerializedName("VehicleProducts")
    private ArrayList<VehicleProduct> vehicleProducts;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPriceText() {
        return priceText;
    }

    public ArrayList<VehicleProduct> getVehicleProducts() {
        return vehicleProducts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PumpNozzle)) {
            return false;
        }
        PumpNozzle other = (PumpNozzle) o;
        // vehicleProducts is ignored, so two nozzles with equal type, name and priceText but
        // different vehicle lists count as one, and a set keeps whichever was added first.
        // Objects.equals lets any of the three be null.
        return Objects.equals(type, other.type) && Objects.equals(name, other.name)
                && Objects.equals(priceText, other.priceText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, priceText);
    }
}
