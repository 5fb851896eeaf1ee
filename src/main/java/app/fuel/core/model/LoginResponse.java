/*
 * Plain data object filled from a login answer. Under Gson's default naming, each field takes the
 * JSON member of the same name; accessToken is the exception and is read from access_token.
 * Members missing from the answer leave the strings, station and pump null and the three flags
 * false.
 */
package app.fuel.core.model;

import com.google.gson.annotations.SerializedName;

import app.model.response.Pump;
import app.model.response.Station;

/**
 * The server's answer to a login: the session and user, and the transaction in flow if there is one.
 */
public class LoginResponse {
    private String status;
    @SerializedName("access_token")
    private String accessToken;
    private String userGuid;
    private String mandatorGuid;
    private String firstName;
    private String lastName;
    private String paymentType;
    private String transactionStatus;
    private String transactionGuid;
    private String transactionMatchCode;
    private Station station;
    private Pump pump;
    /**
     * Read through hasNews(), while the other two flags use is-style getters.
     */
    private boolean hasNews;
    private boolean chargingStationsAvailable;
    private boolean isCarEWalletUser;

    public String getStatus() {
        return status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getMandatorGuid() {
        return mandatorGuid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionMatchCode() {
        return transactionMatchCode;
    }

    public Station getStation() {
        return station;
    }

    /**
     * Station and pump are the only values a caller can replace after parsing; every other field
     * keeps what the answer held.
     */
    public void setStation(Station station) {
        this.station = station;
    }

    public Pump getPump() {
        return pump;
    }

    public void setPump(Pump pump) {
        this.pump = pump;
    }

    public boolean hasNews() {
        return hasNews;
    }

    public boolean isChargingStationsAvailable() {
        return chargingStationsAvailable;
    }

    public boolean isCarEWalletUser() {
        return isCarEWalletUser;
    }
}
