/*
 * Minimal server reply holding a success string and a message, filled by Gson from the Success and
 * Message keys or built directly. Equality and hashing use both fields.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class SimpleResponse implements Serializable {
    @SerializedName("Success")
    private final String success;
    @SerializedName("Message")
    private final String message;

    /**
     * The null defaults stay only for keys the JSON leaves out.
     */
    public SimpleResponse() {
        this(null, null);
    }

    public SimpleResponse(String success, String message) {
        this.success = success;
        this.message = message;
    }

    public final String getSuccess() {
        return success;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleResponse)) {
            return false;
        }
        SimpleResponse other = (SimpleResponse) o;
        return Objects.equals(success, other.success) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        // The hash is success hash times 31 plus message hash, with null counting as 0; success
        // "a" (97) and message "b" (98) give 97*31 + 98 = 3105.
        int result = (success != null ? success.hashCode() : 0) * 31;
        return result + (message != null ? message.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SimpleResponse(success=" + success + ", message=" + message + ")";
    }
}
