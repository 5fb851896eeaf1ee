/*
 * Checked exception whose message is the text handed to the constructor.
 */
package app.fuel.core.model;

/**
 * A failure the server reported in its answer; the message is the server's text.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
