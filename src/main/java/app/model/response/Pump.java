/*
 * Holds one pump that Gson fills from the server's JSON. The number is a primitive int and reads 0
 * when its key is absent, while the nozzles list stays null then.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pump of a station, with its nozzles.
 */
public class Pump implements Serializable {
    @SerializedName("Number")
    private int number;
    @SerializedName("WorkstationId")
    private String workstationId;
    @SerializedName("Type")
    private String type;
    /**
     * Each nozzle's type is what the station filter compares against the chosen fuel.
     */
    @SerializedName("Nozzles")
    private ArrayList<PumpNozzle> nozzles;

    public int getNumber() {
        return number;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    public String getType() {
        return type;
    }

    public ArrayList<PumpNozzle> getNozzles() {
        return nozzles;
    }
}
