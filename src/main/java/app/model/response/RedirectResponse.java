/*
 * Carries a server reply made of a success flag, a message, a token and a redirect URL, all kept
 * as strings. It is built either by Gson from the Success, Message, Token and RedirectUrl keys or
 * by hand through the full constructor. Equality and hashing cover all four fields, so two replies
 * with the same strings compare equal even when any field is null.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class RedirectResponse implements Serializable {
    @SerializedName("Success")
    private final String success;
    @SerializedName("Message")
    private final String message;
    @SerializedName("Token")
    private final String token;
    @SerializedName("RedirectUrl")
    private final String redirectUrl;

    /**
     * Gson can call this no-arg constructor and then write the final fields through reflection,
     * overwriting the nulls set here.
     */
    public RedirectResponse() {
        this(null, null, null, null);
    }

    public RedirectResponse(String success, String message, String token, String redirectUrl) {
        this.success = success;
        this.message = message;
        this.token = token;
        this.redirectUrl = redirectUrl;
    }

    public final String getRedirectUrl() {
        return redirectUrl;
    }

    public final String getSuccess() {
        return success;
    }

    public final String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RedirectResponse)) {
            return false;
        }
        RedirectResponse other = (RedirectResponse) o;
        // Objects.equals treats two nulls as equal, so a reply with every field null equals
        // another one with every field null.
        return Objects.equals(success, other.success) && Objects.equals(message, other.message)
                && Objects.equals(token, other.token) && Objects.equals(redirectUrl, other.redirectUrl);
    }

    @Override
    public int hashCode() {
        // Folds the fields in order as ((success*31 + message)*31 + token)*31 + redirectUrl, with
        // null counting as 0; for example success "a" (hash 97) with the rest null gives 97*29791
        // = 2889727.
        int result = (success != null ? success.hashCode() : 0) * 31;
        result = (result + (message != null ? message.hashCode() : 0)) * 31;
        result = (result + (token != null ? token.hashCode() : 0)) * 31;
        return result + (redirectUrl != null ? redirectUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "RedirectResponse(success=" + success + ", message=" + message + ", token=" + token
                + ", redirectUrl=" + redirectUrl + ")";
    }
}
