/*
 * Holds one vehicle product that Gson fills from the server's JSON, with lists of security codes
 * and video URLs that stay null when their keys are absent.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A vehicle an LNG nozzle can fill, with its security codes and instruction videos.
 */
public class VehicleProduct implements Serializable {

    /** Which instruction video to show: the check, or the tank pressure above or below the pump's. */
    public enum PressureType {
        CHECK, BIGGER, SMALLER
    }

    @SerializedName("ProductId")
    private String productId;
    @SerializedName("Name")
    private String name;
    @SerializedName("SecurityCodes")
    private ArrayList<String> securityCodes;
    @SerializedName("VideoUrls")
    private ArrayList<String> videoUrls;

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    /**
     * Kept in the server's order; nothing here checks or trims the codes.
     */
    public ArrayList<String> getSecurityCodes() {
        return securityCodes;
    }

    public ArrayList<String> getVideoUrls() {
        return videoUrls;
    }
}
