/*
 * Lets a screen show or hide the host's loading overlay and go back one screen.
 */
package com.zenvoto.mobile_terminal.activities;

/**
 * The host's loading overlay and back stack, as the screens use them.
 */
public interface ActivityNavigator {
    void showLoading();

    void hideLoading();

    void popBackStack();
}
