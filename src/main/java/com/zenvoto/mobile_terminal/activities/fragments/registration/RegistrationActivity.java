/*
 * Passes the form's fields to CustomerRegistration and shows its answer, through the
 * RegistrationView callbacks, in a dialog. The screen closes only after a success is confirmed,
 * which returns to the LoginActivity that started it. After an error the form stays filled in for
 * another try.
 */
package com.zenvoto.mobile_terminal.activities.fragments.registration;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.utils.DialogHelper;

import app.fuel.request.CustomerRegistration;

/**
 * Registers a customer by e-mail and password; after a successful registration the login screen shows again.
 */
public class RegistrationActivity extends AppCompatActivity implements RegistrationView {

    private EditText email;
    private EditText firstName;
    private EditText lastName;
    private EditText password;
    private EditText confirmPassword;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        email = findViewById(R.id.registration_email);
        firstName = findViewById(R.id.registration_first_name);
        lastName = findViewById(R.id.registration_last_name);
        password = findViewById(R.id.registration_password);
        confirmPassword = findViewById(R.id.registration_confirm_password);

        // E-mail and names are trimmed. Both passwords are sent as typed, and any comparison of
        // them is left to CustomerRegistration.
        findViewById(R.id.registration_button).setOnClickListener(v ->
                new CustomerRegistration(this, this).registerCustomer(email.getText().toString().trim(),
                        firstName.getText().toString().trim(), lastName.getText().toString().trim(),
                        password.getText().toString(), confirmPassword.getText().toString()));
    }

    @Override
    public boolean isActive() {
        // Lets CustomerRegistration skip a screen that is finishing or already destroyed.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onRegistrationSuccess(String message) {
        // Back to the login screen once the message is read.
        showMessage(getString(R.string.registration_success_title), message, true);
    }

    @Override
    public void onRegistrationError(String message) {
        // The screen stays open after an error.
        showMessage(getString(R.string.registration_error_title), message, false);
    }

    private void showMessage(String title, String message, boolean finishAfter) {
        // The dialog is kept in a field so the button's lambda can dismiss it.
        dialog = DialogHelper.createDialog(this, title, message, getString(R.string.ok_text), v -> {
            dialog.dismiss();
            if (finishAfter)
                finish();
        }, null, null);
        dialog.show();
    }
}
