/*
 * Drives IndoorReservation and FillingAuthorizer against the Backend test server that TestSupport
 * starts. Each test steers the next response with Backend.answerNext or with an invalid token. The
 * request classes report through the Answer listener or through the Host activity. Each test then
 * waits on the main looper until a listener field is set or the session-expired flag flips, and
 * checks the text and its readable flag. setUp runs before every test, so each one gets a fresh
 * backend, a new Host and a token from a new login.
 */
package app.fuel.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.NavigationActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationReservationListener;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeListener;
import com.zenvoto.mobile_terminal.utils.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.response.Station;
import backend.Backend;

/**
 * The failures the request classes handle themselves, against the backend stand-in: an empty answer, an unreadable
 * one, a server Code, and an expired session (HTTP 401, which ends in showSessionExpired).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorPathsTest {

    /** The host the request classes cast their context to. */
    public static class Host extends Activity implements NavigationActivity {
        /**
         * Set only by showSessionExpired; the waits below use it as their second exit.
         */
        boolean sessionExpired;

        @Override
        public void showFragment(Fragment fragment, String tag) {
        }

        @Override
        public void showSessionExpired() {
            sessionExpired = true;
        }

        @Override
        public void logout(boolean mustDeleteSession) {
        }
    }

    /** Records the answer to a reservation or an authorization. */
    static class Answer implements StationReservationListener, PinCodeListener {
        String text;
        /**
         * Boxed, so null shows that neither failure callback was reached; the success callbacks
         * leave it untouched.
         */
        Boolean readable;

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public void onStationReserved(Station station, String matchCode, boolean requestMileage) {
            text = matchCode;
        }

        @Override
        public void onReservationFailed(String body, Boolean readable) {
            text = body;
            this.readable = readable;
        }

        @Override
        public void onTransactionError(String message, Boolean readable) {
            text = message;
            this.readable = readable;
        }

        @Override
        public void onTransactionSuccess(String transactionGuid, boolean saveGuid) {
            text = transactionGuid;
        }
    }

    private final Answer answer = new Answer();
    /**
     * Parsed with Gson from three JSON keys, which leaves every other Station field at its
     * default.
     */
    private final Station indoorStation = new Gson().fromJson(
            "{\"Guid\":\"9b2f6a40-1002-4f5e-8a11-5c0de0001002\",\"CardAcceptorId\":\"CA-1002\",\"Name\":\"Shop\"}",
            Station.class);
    private Host host;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The login token is stored under the preference the requests use; the expired-session
        // test overwrites it afterwards.
        Prefs.putString(host, "access_token", Backend.login("anna@example.com"));
    }

    private void reserveIndoor() {
        new IndoorReservation(answer, host).reserveIndoor(indoorStation);
        // Waits for either outcome, so a 401 that reaches only showSessionExpired still ends the
        // wait instead of running into the 15 s limit.
        TestSupport.waitFor(() -> answer.text != null || host.sessionExpired);
    }

    @Test
    public void emptyAnswerIsReportedAsLocalText() {
        Backend.answerNext(200, "");
        reserveIndoor();
        assertEquals(host.getString(R.string.empty_response_message), answer.text);
        assertEquals(true, answer.readable);
    }

    @Test
    public void unreadableAnswerIsReportedAsLocalText() {
        Backend.answerNext(200, "<html>maintenance</html>");
        reserveIndoor();
        assertEquals(host.getString(R.string.json_error_text), answer.text);
        assertEquals(true, answer.readable);
    }

    @Test
    public void serverCodeIsPassedOnForTheScreen() throws Exception {
        // No reservation is in flow, so the server refuses the authorization with Code 1020.
        new FillingAuthorizer(answer, host).authorize("1234", -1, false, "");
        TestSupport.waitFor(() -> answer.text != null);
        // The body is passed on raw: parsing it as JSON here shows that the screen receives the
        // server's object and not a local string, which matches readable being false.
        assertEquals(1020, new JSONObject(answer.text).getInt("Code"));
        assertEquals(false, answer.readable);
    }

    @Test
    public void expiredSessionEndsInSessionExpired() {
        Prefs.putString(host, "access_token", "expired");
        reserveIndoor();
        assertEquals(true, host.sessionExpired);
        // No listener callback runs on a 401, so text stays null.
        assertNull(answer.text);
    }
}
