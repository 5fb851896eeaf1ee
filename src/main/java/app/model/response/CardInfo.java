/*
 * Holds one payment card as read from JSON, mapping the Guid, Number and ExpiryDate keys onto
 * read-only fields; @Expose matters only to a Gson built to skip fields without it.
 */
package app.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardInfo {
    @SerializedName("Guid")
    @Expose
    private String guid;
    @SerializedName("Number")
    @Expose
    private String number;
    @SerializedName("ExpiryDate")
    @Expose
    private String expiryDate;

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getGuid() {
        return guid;
    }

    public String getNumber() {
        return number;
    }
}
