/*
 * Holds one news entry that Gson fills from the JSON keys Title, Text and StartDate. The start
 * date stays the server's string, and nothing here parses it.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A news message of the server's News feed.
 */
public class NewsDto implements Serializable {
    @SerializedName("Title")
    private String title;
    @SerializedName("Text")
    private String text;
    @SerializedName("StartDate")
    private String startDate;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getStartDate() {
        return startDate;
    }
}
