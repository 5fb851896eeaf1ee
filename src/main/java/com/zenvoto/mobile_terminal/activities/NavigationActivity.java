/*
 * Lets a screen open another screen by tag, report an expired session, or log out.
 */
package com.zenvoto.mobile_terminal.activities;

import androidx.fragment.app.Fragment;

/**
 * The host's navigation between screens and out of the session.
 */
public interface NavigationActivity {
    void showFragment(Fragment fragment, String tag);

    void showSessionExpired();

    void logout(boolean mustDeleteSession);
}
