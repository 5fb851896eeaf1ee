/*
 * Lets CustomerRegistration check that the screen is still open and report success or failure with
 * a message.
 */
package com.zenvoto.mobile_terminal.activities.fragments.registration;

/**
 * Answers of CustomerRegistration.
 */
public interface RegistrationView {
    boolean isActive();

    void onRegistrationSuccess(String message);

    void onRegistrationError(String message);
}
