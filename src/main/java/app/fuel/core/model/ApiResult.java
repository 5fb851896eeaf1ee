/*
 * Immutable holder of a failed request's JSON answer and its exception, both set once by the
 * constructor; only the exception can be read back.
 */
package app.fuel.core.model;

import org.json.JSONObject;

/**
 * A failed request: the server's answer when it could be read, and the cause.
 */
public class ApiResult {
    private final JSONObject json;
    private final Exception exception;

    public ApiResult(JSONObject json, Exception exception) {
        this.json = json;
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
