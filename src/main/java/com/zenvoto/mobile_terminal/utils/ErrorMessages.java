/*
 * Turns server error codes into text. isErrorCode tells whether an answer is a bare code, and
 * getMessage looks up its string by resource name.
 */
package com.zenvoto.mobile_terminal.utils;

import android.content.Context;

import com.mtbwahr.mtbtankapp.R;

/**
 * Texts for the error codes the server sends.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /** The text for a server code: string resource error_code_CODE, else the generic server error with the code. */
    public static String getMessage(int code, Context context) {
        // A negative code skips the lookup, since a resource name cannot contain a minus sign, and
        // getIdentifier gives 0 when no such string exists. For example, code 17 with no
        // error_code_17 yields the server error title followed by [17].
        int id = code < 0 ? 0 : context.getResources().getIdentifier("error_code_" + code, "string",
                context.getPackageName());
        return id != 0 ? context.getString(id)
                : context.getString(R.string.server_error_title) + " [" + code + "]";
    }

    /** Whether a server answer is a bare error code. */
    public static boolean isErrorCode(String text) {
        // At most nine digits, so any matching text fits an int when parsed.
        return text != null && text.matches("-?\\d{1,9}");
    }
}
