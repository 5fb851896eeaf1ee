/*
 * Holds one station as the server's JSON describes it, filled by Gson through the key named on
 * each field. The filter reads its coordinates, type, station type and pumps, the list adapter
 * shows name, address and favorite, and the requester sends guid and ppoiId to the match request.
 * Only favorite has a setter, so it is the one field the app changes after parsing.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A station as the server sends it.
 */
public class Station implements Serializable {
    @SerializedName("StationId")
    private String stationId;
    @SerializedName("Id")
    private String id;
    @SerializedName("Guid")
    private String guid;
    @SerializedName("Name")
    private String name;
    @SerializedName("Address")
    private String address;
    /**
     * Primitive doubles: an absent key reads as 0.0, and the radius filter measures from that
     * point.
     */
    @SerializedName("Latitude")
    private double latitude;
    @SerializedName("Longitude")
    private double longitude;
    @SerializedName("Environment")
    private String environment;
    @SerializedName("StationType")
    private String stationType;
    /**
     * The filter compares Type with "ChargingStation" and StationType with "PaceStation"; these
     * are two separate keys.
     */
    @SerializedName("Type")
    private String type;
    @SerializedName("IsPreferred")
    private boolean preferred;
    @SerializedName("IsFavorite")
    private boolean favorite;
    /**
     * Placeholder and current-location entries skip the filters and are placed ahead of the
     * matches.
     */
    @SerializedName("IsPlaceholder")
    private boolean placeholder;
    @SerializedName("IsCurrentLocation")
    private boolean currentLocation;
    @SerializedName("PpoiId")
    private String ppoiId;
    @SerializedName("LogoUrl")
    private String logoUrl;
    @SerializedName("Pumps")
    private ArrayList<Pump> pumps;
    /**
     * A primitive int, 0 when the key is absent.
     */
    @SerializedName("PreAuthAmount")
    private int preAuthAmount;
    @SerializedName("PreAuthCurrency")
    private String preAuthCurrency;
    @SerializedName("CardAcceptorId")
    private String cardAcceptorId;
    @SerializedName("CeWpPoiId")
    private String ceWpPoiId;
    @SerializedName("CeWProviderId")
    private String ceWProviderId;

    public String getStationId() {
        return stationId;
    }

    public String getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getStationType() {
        return stationType;
    }

    public String getType() {
        return type;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isCurrentLocation() {
        return currentLocation;
    }

    public String getPpoiId() {
        return ppoiId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public ArrayList<Pump> getPumps() {
        return pumps;
    }

    public int getPreAuthAmount() {
        return preAuthAmount;
    }

    public String getPreAuthCurrency() {
        return preAuthCurrency;
    }

    public String getCardAcceptorId() {
        return cardAcceptorId;
    }

    public String getCeWpPoiId() {
        return ceWpPoiId;
    }

    public String getCeWProviderId() {
        return ceWProviderId;
    }

    /** The name, as shown in the dialogs that name a station. */
    @Override
    public String toString() {
        // Returns null when the server sent no name.
        return name;
    }
}
