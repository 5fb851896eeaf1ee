/*
 * Holds, in one static flag shared by all screens, whether the logged-in session is valid.
 */
package com.zenvoto.mobile_terminal.activities.flow.routing;

/**
 * Whether the logged-in session is still valid: set on login, cleared on logout and session expiry.
 */
public class SessionState {

    public static boolean sessionActive;
}
