/*
 * Drives the login screen end to end under Robolectric: each test starts the backend, follows the
 * launcher into LoginActivity, fills the e-mail and password fields, taps a button and then either
 * follows the started MainActivity or inspects the dialogs shown. The shared field login holds the
 * one LoginActivity that all helpers act on, so logIn and followWhenFinished only work after
 * startApp has run. Dialogs are found by their visible title or message among every dialog shown.
 * The status helper sends HTTP requests straight to the backend with a session cookie, to check
 * what the server kept after a logout, a reset or a subscription.
 */
package com.zenvoto.mobile_terminal.login;

import static com.zenvoto.mobile_terminal.TestSupport.followStarted;
import static com.zenvoto.mobile_terminal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.registration.RegistrationActivity;
import com.zenvoto.mobile_terminal.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;

/** Logging in from the app's start: launcher -> login screen -> type, tap -> what shows, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginFlowTest {

    /**
     * Set afresh for every test by startApp; every helper that types or taps works on this
     * instance.
     */
    private LoginActivity login;

    @Before
    public void startApp() {
        // The backend is started before the launcher, so any request made while the first screens
        // come up has a server to reach.
        TestSupport.startBackend();
        // The launcher's started activity is followed and expected to be LoginActivity; the
        // launcher itself is not kept.
        login = followStarted(TestSupport.launch(), LoginActivity.class);
    }

    @Test
    public void credentialLogin() {
        // A successful login finishes LoginActivity and opens MainActivity; the drawer header then
        // shows the e-mail, guest mode is off and the account's GUID is stored in the prefs.
        MainActivity main = logIn("anna@example.com", "anna1234");
        assertEquals("anna@example.com", header(main));
        assertFalse(Prefs.getBoolean(main, "guest_mode_active"));
        assertEquals("a1b2c3d4-0001-4000-8000-000000000001", Prefs.getString(main, "user_guid_key"));
    }

    @Test
    public void wrongPassword() {
        // The pair is refused by the server, so the error dialog only appears after the answer
        // arrives, hence the wait; the login screen must stay open.
        type("anna@example.com", "wrong");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> dialogWithMessage("The e-mail address or the password is wrong.") != null);
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyField() {
        // An empty password alone is enough to trigger the empty-fields check.
        type("anna@example.com", "");
        login.findViewById(R.id.login_button).performClick();
        // Shown at once, with no answer awaited: no request went out.
        assertNotNull(dialogWithMessage(login.getString(R.string.login_empty_fields_message)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void guestLogin() {
        // Guest login sends no credentials, yet it still finishes the login screen; the header
        // shows the guest label instead of an e-mail and the guest flag is set.
        login.findViewById(R.id.guest_login_button).performClick();
        MainActivity main = followWhenFinished();
        assertEquals(main.getString(R.string.logged_in_guest_mode_header_label), header(main));
        assertTrue(Prefs.getBoolean(main, "guest_mode_active"));
    }

    @Test
    public void registrationThenLogin() {
        login.findViewById(R.id.register_button).performClick();
        // Register opens RegistrationActivity from the login screen; all five fields are filled,
        // with the confirmation matching the password.
        RegistrationActivity registration = followStarted(login, RegistrationActivity.class);
        text(registration, R.id.registration_email, "new@example.com");
        text(registration, R.id.registration_first_name, "Nina");
        text(registration, R.id.registration_last_name, "Neu");
        text(registration, R.id.registration_password, "nina1234");
        text(registration, R.id.registration_confirm_password, "nina1234");
        registration.findViewById(R.id.registration_button).performClick();
        // Success is announced by a dialog only once the server answers; confirming it finishes
        // the registration screen, which returns to the still-open login screen.
        waitFor(() -> dialogWithMessage("Your account has been created. You can log in now.") != null);
        dialogWithMessage("Your account has been created. You can log in now.")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(registration.isFinishing());

        // The new account can sign in at once with the password chosen at registration.
        assertEquals("new@example.com", header(logIn("new@example.com", "nina1234")));
    }

    @Test
    public void menuLogout() throws Exception {
        MainActivity main = logIn("anna@example.com", "anna1234");
        // The token is read before logout because logout clears it in the prefs, and it is needed
        // afterwards to question the server.
        String token = Prefs.getString(main, "access_token");
        ((NavigationView) main.findViewById(R.id.nvViewBottom)).getMenu().performIdentifierAction(R.id.logout_item, 0);
        // The bottom navigation's logout item finishes MainActivity synchronously and starts
        // LoginActivity, leaving the stored token as an empty string.
        assertTrue(main.isFinishing());
        followStarted(main, LoginActivity.class);
        assertEquals("", Prefs.getString(main, "access_token"));
        // The server deleted the session: the old token is refused.
        waitFor(() -> status("/api/controllers/account/GetAccountDetails", token, null) == 401);
    }

    @Test
    public void logoutBroadcast() {
        MainActivity main = logIn("anna@example.com", "anna1234");
        String token = Prefs.getString(main, "access_token");
        // A local broadcast with this action logs the user out from wherever it is sent; the
        // activity finishes asynchronously, so the test waits for it.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("logout_current_user"));
        waitFor(main::isFinishing);
        followStarted(main, LoginActivity.class);
        assertEquals("", Prefs.getString(main, "access_token"));
        assertFalse(Prefs.getBoolean(main, "user_is_logged_in"));
        // Unlike the menu's logout, the session is left on the server.
        assertEquals(200, status("/api/controllers/account/GetAccountDetails", token, null));
    }

    @Test
    public void languageChangeRestartsToStationsLoggedIn() {
        MainActivity main = logIn("anna@example.com", "anna1234");
        // What was started so far (the launcher's second login start among it) is done with.
        while (shadowOf(main).getNextStartedActivity() != null)
            TestSupport.idleFor(0);
        // The user leaves for the system settings and changes the language; back in the app, it restarts.
        TestSupport.controller(main).pause().stop();
        // The locale change arrives while MainActivity is stopped; coming back through restart and
        // resume then finishes it and starts a fresh MainActivity.
        main.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Lets queued work run so the broadcast is handled before the activity is brought back.
        TestSupport.idleFor(100);
        TestSupport.controller(main).restart().resume();
        assertTrue(main.isFinishing());
        // The restarted activity must reach the station tabs while still logged in: none of the
        // activities it starts may be LoginActivity, and the header keeps the e-mail.
        MainActivity restarted = followStarted(main, MainActivity.class);
        waitFor(() -> restarted.getSupportFragmentManager().findFragmentByTag("STATIONS_VIEW_TABS_FRAGMENT") != null);
        assertFalse(restarted.isFinishing());
        // Drains every started intent; one without a component compares as null and passes, while
        // one naming LoginActivity fails with the intent's text as the message.
        for (Intent started; (started = shadowOf(restarted).getNextStartedActivity()) != null; )
            assertFalse(started.toString(), LoginActivity.class.getName().equals(
                    started.getComponent() == null ? null : started.getComponent().getClassName()));
        assertEquals("anna@example.com", header(restarted));
    }

    @Test
    public void sessionExpiry() {
        MainActivity main = logIn("anna@example.com", "anna1234");
        Backend.reset(); // the server forgets the session: the next request is answered 401
        // The notifications prompt shown after login is accepted first; the request this triggers
        // meets the reset server and is answered 401.
        dialogWithTitle(notificationsTitle(main)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String title = main.getString(R.string.session_expired_title);
        waitFor(() -> dialogWithTitle(title) != null);
        // Confirming the session-expired dialog ends MainActivity and returns to the login screen.
        dialogWithTitle(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
        followStarted(main, LoginActivity.class);
    }

    @Test
    public void pushAllow() {
        MainActivity main = logIn("anna@example.com", "anna1234");
        // After a credential login, the notifications permission dialog is showing, titled with
        // the formatted station name.
        AlertDialog dialog = dialogWithTitle(notificationsTitle(main));
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String deviceId = Prefs.getString(main, "device_id_key");
        // Allowing subscribes the device under its stored id with its stored push key; the request
        // completes asynchronously, hence the wait.
        waitFor(() -> Backend.subscribedDevices().containsKey(deviceId));
        assertEquals(Prefs.getString(main, "device_push_key"), Backend.subscribedDevices().get(deviceId));
        // The choice is stored in the prefs as the string "true", not as a boolean.
        assertEquals("true", Prefs.getString(main, "device_allow_notifications"));
    }

    @Test
    public void pushDeny() {
        MainActivity main = logIn("anna@example.com", "anna1234");
        // The device was subscribed before (an earlier installation): Deny takes it off.
        String deviceId = Prefs.getString(main, "device_id_key");
        // Subscribes the device directly with a form POST and the session cookie, so that Deny has
        // something on the server to remove.
        assertEquals(200, status("/api/controllers/device/SubscribeDevice", Prefs.getString(main, "access_token"),
                "DeviceIMEI=" + deviceId + "&DeviceToken=earlier"));
        dialogWithTitle(notificationsTitle(main)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Deny removes the same device id from the backend's subscriptions and stores "false".
        waitFor(() -> !Backend.subscribedDevices().containsKey(deviceId));
        assertEquals("false", Prefs.getString(main, "device_allow_notifications"));
    }

    @Test
    public void resumeTransactionFromLogin() {
        // For this account, login opens MainActivity with the refuelling flow named in its intent
        // extra, and the fragment with that tag is already attached.
        MainActivity main = logIn("mia@example.com", "mia1234");
        assertEquals("REFUELLING_FRAGMENT", main.getIntent().getStringExtra("FRAGMENT_IN_FLOW"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT"));
    }

    @Test
    public void resumingOnAReceiptThatCannotBeLoadedShowsTheStations() {
        // The same resume runs twice, once when the account has no receipt and once after the
        // session is lost; both times the stations must show instead.
        MainActivity main = logIn("fleet@example.com", "fleet1234");
        resumeOnReceiptShowsStations(main); // the account has no receipt yet
        Backend.reset(); // the session is gone: the last receipt's request fails
        resumeOnReceiptShowsStations(main);
    }

    private static void resumeOnReceiptShowsStations(MainActivity main) {
        // A new MainActivity is built directly with the receipt flow extra, without going through
        // login, and taken through its full setup lifecycle.
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class,
                new Intent(main, MainActivity.class).putExtra("FRAGMENT_IN_FLOW", "RECEIPT_FRAGMENT")).setup().get();
        waitFor(() -> resumed.getSupportFragmentManager().findFragmentByTag("STATIONS_VIEW_TABS_FRAGMENT") != null);
        // Masking with FLAG_NOT_TOUCHABLE must give zero, so the stations screen is not left
        // refusing touches after the failed load.
        assertEquals(0, resumed.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void type(String email, String password) {
        text(login, R.id.login_email, email);
        text(login, R.id.login_password, password);
    }

    /**
     * The view found by id is cast to EditText, so an id that names another kind of view throws
     * ClassCastException.
     */
    private static void text(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Types the pair, taps login and returns the MainActivity it started; a refused login never
     * finishes the screen, so the wait inside fails.
     */
    private MainActivity logIn(String email, String password) {
        type(email, password);
        login.findViewById(R.id.login_button).performClick();
        return followWhenFinished();
    }

    /**
     * The wait comes first because the screen may only finish after a server answer; the started
     * activity must then be MainActivity.
     */
    private MainActivity followWhenFinished() {
        waitFor(login::isFinishing);
        return followStarted(login, MainActivity.class);
    }

    /**
     * Reads the user name from the first header view of the main drawer, nvView, not from the
     * bottom nvViewBottom.
     */
    private static String header(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nvView);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.header_username)).getText().toString();
    }

    /**
     * Fills the placeholder of the permission title resource with "Fuel Station" to get the exact
     * title text to search for.
     */
    private static String notificationsTitle(MainActivity main) {
        return String.format(main.getString(R.string.notifications_permission_title), "Fuel Station");
    }

    /**
     * Scans every dialog shown so far and returns the first AlertDialog still showing whose
     * message equals the given text; returns null when none matches, so callers can poll it inside
     * waitFor.
     */
    private static AlertDialog dialogWithMessage(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return (AlertDialog) dialog;
        return null;
    }

    /**
     * Same search as dialogWithMessage, matched on the dialog's title instead of its message.
     */
    private static AlertDialog dialogWithTitle(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                return (AlertDialog) dialog;
        return null;
    }

    /** The HTTP status of a request in the session: a GET, or a form POST when a form is given. */
    private static int status(String path, String token, String form) {
        try {
            // Backend.start() supplies the base URL the path is appended to; the access token
            // travels as the ASP_COOKIE cookie.
            HttpURLConnection connection = (HttpURLConnection) new URL(Backend.start() + path).openConnection();
            connection.setRequestProperty("Cookie", "ASP_COOKIE=" + token);
            if (form != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Enabling output and writing a body makes HttpURLConnection send a POST instead
                // of a GET.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            // A 4xx or 5xx answer comes back as its code, not as an exception, so the callers can
            // compare it with 401 or 200.
            return connection.getResponseCode();
        } catch (Exception e) {
            // Wrapped unchecked so the helper can be called inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }
}
