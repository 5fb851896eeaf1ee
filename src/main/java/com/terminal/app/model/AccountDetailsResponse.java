/*
 * Holds the account's first name, last name and email, which Gson fills by reflection from the
 * keys FirstName, LastName and Email.
 */
package com.terminal.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's account details of the logged-in user.
 */
public class AccountDetailsResponse {
    @SerializedName("FirstName")
    private String firstName;
    @SerializedName("LastName")
    private String lastName;
    @SerializedName("Email")
    private String email;
}
