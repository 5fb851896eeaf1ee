/*
 * Walks the app's fuelling paths end to end. Each test logs in, cancels the GPS dialog to list all
 * stations, picks one and taps a pump. It then follows the flow by fragment tags, dialog titles
 * and activities started for a result, until the refuelling, receipt or pump screen. The private
 * steps share main, which login sets and recreation replaces, and paymentPage, which followPage
 * sets. Some tests also watch Timer threads and uncaught errors, to check that background polling
 * ends together with its screen.
 */
package com.zenvoto.mobile_terminal.fuel;

import static com.zenvoto.mobile_terminal.TestSupport.idleFor;
import static com.zenvoto.mobile_terminal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.TestSupport;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.scanner.ScannerActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.zenvoto.mobile_terminal.activities.fragments.stations.SelectStationFragment;
import com.zenvoto.mobile_terminal.activities.map.MapFragment;
import com.zenvoto.mobile_terminal.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The fuelling paths from the app's start after login to their end screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FuelFlowTest {
    /**
     * The application context stays valid across activity recreation; it serves strings,
     * preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /** The payment page last opened. */
    private String paymentPage;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // With the GPS provider off, the stations screen shows the no-GPS dialog that openStation
        // expects.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    // ------------------------------------------------------------------ steps

    /** From the app's start: logs in (password = name + "1234") and keeps the main screen that follows. */
    private void login(String email) {
        // The part before '@' plus 1234 is the password, so an account named foo logs in with
        // foo1234.
        main = TestSupport.login(email, email.substring(0, email.indexOf('@')) + "1234");
    }

    /** Taps the station in the list of all stations (GPS is off: its dialog's Cancel lists them all). */
    private void openStation(String station) {
        // Waits for the dialog first; its negative button is what brings up the full list.
        dialog(R.string.no_gps_connection_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        RecyclerView list = SelectStationFragment.getInstance().requireView().findViewById(R.id.opts_list_rv);
        // The adapter appears only once the stations arrive, so a null or empty adapter both mean
        // the list is not loaded yet.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // One second of looper time lets the RecyclerView lay out its rows;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        idleFor(1000);
        // Matches on the visible name, so the station must be among the laid-out rows, or the
        // holder here would be null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (station.equals(((TextView) row.itemView.findViewById(R.id.station_name_tv)).getText().toString())) {
                row.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no station " + station);
    }

    /**
     * Finds a fragment by tag, waiting until it is added and visible; the unchecked cast relies on
     * the caller's expected type.
     */
    private <T extends Fragment> T screen(String tag) {
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible();
        });
        // A short idle lets work posted by the fragment finish before the caller touches its
        // views.
        idleFor(100);
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    private AlertDialog dialog(int title) {
        String text = app.getString(title);
        // A one-element array, because the lambda cannot assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // Checks every showing AlertDialog with this title; the last one in the shown list is
            // returned.
            for (Dialog shown : ShadowDialog.getShownDialogs())
                if (shown instanceof AlertDialog && shown.isShowing() && text.contentEquals(shadowOf((AlertDialog) shown).getTitle()))
                    found[0] = (AlertDialog) shown;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a pump tile (taps are debounced for a second, so the clock moves on first). */
    private void tapPump(int position) {
        RecyclerView grid = screen("SELECT_PUMP_FRAGMENT").requireView().findViewById(R.id.pumps_grid_rv);
        idleFor(1000);
        // Positions count from zero, so tapPump(0) is the first tile.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void enterPin(String pin) {
        Fragment pinScreen = screen("PIN_CODE_FRAGMENT");
        ((EditText) pinScreen.requireView().findViewById(R.id.enterPinCodeEditText)).setText(pin);
        // Moves the clock on before the tap, as tapPump does.
        idleFor(1000);
        pinScreen.requireView().findViewById(R.id.pin_code_enter_button).performClick();
    }

    /** A right PIN: the app then offers biometric unlock of the PIN (the device has a sensor), which is declined. */
    private void enterRightPin() {
        enterPin("1234");
        dialog(R.string.ask_pin_biometrics_auth_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** The refuelling screen shows station and pump and follows the status to the receipt; returns the receipt text. */
    private String refuelToReceipt(String station, String pump) {
        Fragment refuelling = screen("REFUELLING_FRAGMENT");
        assertEquals(station, text(refuelling, R.id.refuelling_station_name));
        assertEquals(pump, text(refuelling, R.id.refuelling_pump_number));
        return receipt();
    }

    private String receipt() {
        Fragment receipt = screen("RECEIPT_FRAGMENT");
        // comesFromRefuel marks the arrival from a filling; touchable then shows that no touch
        // block was left on the window.
        assertTrue(receipt.requireArguments().getBoolean("comesFromRefuel"));
        assertTrue(touchable());
        return receipt.requireArguments().getString("receipt");
    }

    /** Runs the activity the main screen started for a result, lets the action finish it and hands its result back. */
    private <T extends Activity> T finishStarted(Class<T> type, Consumer<T> action) {
        // Polls with peek, so the intent stays queued until the wait ends; getNextStartedActivity
        // then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Built without TestSupport's tracking, so TestSupport.controller cannot find this
        // activity.
        T activity = Robolectric.buildActivity(type, started).setup().get();
        action.accept(activity);
        assertTrue(activity.isFinishing());
        // Hands the finished activity's result code and data to main as the system would, then
        // idles so the result callbacks run.
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idleFor(100);
        return activity;
    }


    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private boolean touchable() {
        // A zero FLAG_NOT_TOUCHABLE bit means the window accepts touches.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Waits a real time while the main looper runs, so answers come in. */
    private static void waitMillis(long millis) {
        // Unlike idleFor, real milliseconds pass, so server responses can arrive; a 1500 ms wait
        // ends after about 75 passes of waitFor.
        long from = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - from > millis);
    }

    /** The threads of the poll timers now running. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // Timer- is the prefix of the default names java.util.Timer gives its threads.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                timers.add(thread);
        return timers;
    }

    /** Runs the steps; fails if another thread, such as a poll timer's, dies of an error meanwhile (on a device that ends the app). */
    private static void withoutCrashes(Runnable steps) {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is process-wide, so an uncaught error on any thread during the steps is
        // collected.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            steps.run();
        } finally {
            // Restored in finally, so a failing step does not leave this handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Compares with an empty list, so a failure prints every collected error.
        assertEquals(List.of(), crashes);
    }

    /** Closes the main screen and waits past a poll interval until no poll timer started after {@code before} runs. */
    private void closeAndAwaitPollingEnd(Set<Thread> before) {
        // Runs the full teardown on the tracked controller, as closing the app would.
        TestSupport.controller(main).pause().stop().destroy();
        // Three real seconds, longer than a poll interval, so a timer that has to end gets the
        // chance to fire and stop.
        waitMillis(3000);
        // Done once every remaining Timer thread already ran before the screen opened; timers
        // started later must have ended.
        waitFor(() -> before.containsAll(timers()));
    }

    // ------------------------------------------------------------------ paths

    @Test
    public void outdoorPumpWithPinToReceipt() throws Exception {
        login("anna@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        enterPin("1234");
        // Biometric unlock offered and accepted: the PIN is kept for it.
        dialog(R.string.ask_pin_biometrics_auth_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting stores the PIN under this key, which biometricUnlockFillsStoredPin presets.
        assertEquals("1234", Prefs.getString(app, "biometrics_pin_val_key"));
        // The total is volume times unit price, rounded to cents: 38.40 × 1.659 = 63.7056, shown
        // as 63.71 EUR.
        String receipt = refuelToReceipt("City Tank Nord", "Pump 1");
        // The seed's pump 1 fills 38.4 l.
        assertTrue(receipt, receipt.contains("Pump 1  Diesel\n38.40 l x 1.659 EUR/l\nTotal: 63.71 EUR"));
    }

    @Test
    public void biometricUnlockFillsStoredPin() throws Exception {
        // An earlier filling stored the PIN for biometric unlock (see outdoorPumpWithPinToReceipt).
        Prefs.putString(app, "biometrics_pin_val_key", "1234");
        // Preset as after an accepted offer, so the login starts in the state the biometric path
        // needs.
        Prefs.putBoolean(app, "pin_biometrics_auth_enabled", true);
        Prefs.putBoolean(app, "pin_biometrics_auth_checked", true);
        login("anna@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        Fragment pinScreen = screen("PIN_CODE_FRAGMENT");
        // The prompt cannot show here: the sensor's success goes to the callback the PIN screen gave the prompt.
        BiometricViewModel prompt = new ViewModelProvider(main).get(BiometricViewModel.class);
        // getClientCallback and the result constructor are not public, hence the reflection.
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) callback.invoke(prompt)).onAuthenticationSucceeded(
                result.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // Success fills the PIN field with the stored value, and the flow goes on to refuelling
        // without the enter button.
        assertEquals("1234", text(pinScreen, R.id.enterPinCodeEditText));
        assertTrue(refuelToReceipt("City Tank Nord", "Pump 1").contains("Pump 1  Diesel"));
    }

    @Test
    public void busyPumpAndWrongPinShowServerErrors() {
        login("anna@example.com");
        openStation("City Tank Nord");
        // Tile 3 is a pump the server refuses with code 1010.
        tapPump(3);
        AlertDialog busy = dialog(R.string.message_title_fail_reserve_pump);
        assertEquals(app.getString(R.string.error_code_1010), shadowOf(busy).getMessage().toString());
        busy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tapPump(0);
        // A wrong PIN, which the server answers with code 1017.
        enterPin("9999");
        AlertDialog error = dialog(R.string.message_title_fail_authorize_card);
        assertEquals(app.getString(R.string.error_code_1017), shadowOf(error).getMessage().toString());
        // The error dialog leaves the window touchable, and closing it returns to the PIN screen
        // for another try.
        assertTrue(touchable());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(error.isShowing());
        screen("PIN_CODE_FRAGMENT");
    }

    @Test
    public void pumpThatNeverAnswersTimesOut() {
        login("anna@example.com");
        openStation("City Tank Nord");
        // Tile 2 is a pump whose status never advances, so the refuelling screen gives up and
        // shows the abort dialog.
        tapPump(2);
        enterRightPin();
        screen("REFUELLING_FRAGMENT");
        dialog(R.string.transaction_aborted_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the abort lands on the stations tabs.
        screen("STATIONS_VIEW_TABS_FRAGMENT");
    }

    @Test
    public void mileageTypedGoesWithTheReceipt() throws Exception {
        login("fleet@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        Fragment mileage = screen("MILEAGE_FRAGMENT");
        TestSupport.idleFor(5000); // the news banner over the toolbar goes after five seconds
        TestSupport.screenshot(main, "mileage-screen");
        // Not a number: nothing happens.
        mileage.requireView().findViewById(R.id.next_to_pin_button).performClick();
        assertTrue(touchable());
        ((EditText) mileage.requireView().findViewById(R.id.enter_mileage_edit_text)).setText("130000");
        mileage.requireView().findViewById(R.id.next_to_pin_button).performClick();
        // The typed text reaches the PIN screen as an int argument.
        assertEquals(130000, screen("PIN_CODE_FRAGMENT").requireArguments().getInt("mileage_number"));
        enterRightPin();
        assertTrue(refuelToReceipt("City Tank Nord", "Pump 1").contains("Mileage: 130000 km"));
    }

    @Test
    public void mileageScannedFromOdometerPhoto() throws Exception {
        login("fleet@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        Fragment mileage = screen("MILEAGE_FRAGMENT");
        mileage.requireView().findViewById(R.id.mileage_scan_button).performClick();
        // Granted after the tap, so the scanner built below finds the permission in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera is a device: the test takes its part and writes the photo where the camera was asked to.
        finishStarted(ScannerActivity.class, scanner -> {
            Intent camera = shadowOf(scanner).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The camera intent names the output URI; its last segment is the file name inside the
            // cache's images folder.
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writeDigitsPhoto(new File(new File(app.getCacheDir(), "images"), output.getLastPathSegment()), "131000");
            // RESULT_OK makes the scanner read the photo and finish with the digits it found.
            shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        });
        EditText input = mileage.requireView().findViewById(R.id.enter_mileage_edit_text);
        // The digits can arrive after the result is handed back, so the field is polled.
        waitFor(() -> input.getText().toString().equals("131000"));
        mileage.requireView().findViewById(R.id.next_to_pin_button).performClick();
        enterRightPin();
        assertTrue(refuelToReceipt("City Tank Nord", "Pump 1").contains("Mileage: 131000 km"));
    }

    /**
     * Draws black digits 120 px high on a white 640 by 200 bitmap, with the baseline at y 145 from
     * x 60, and saves it as JPEG at quality 95; any write failure fails the test.
     */
    private static void writeDigitsPhoto(File file, String digits) {
        Bitmap photo = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(120);
        canvas.drawText(digits, 60, 145, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ignorePinAuthorizesWithoutPinScreen() {
        // Mia's earlier filling is in flow: the app opens it at login; she leaves it through the menu.
        login("mia@example.com");
        // The login opens the earlier filling on pump 2 before anything else.
        assertEquals("Pump 2", text(screen("REFUELLING_FRAGMENT"), R.id.refuelling_pump_number));
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu()
                .performIdentifierAction(R.id.select_station_fragment_item, 0);
        // The drawer item brings back the station list, so the GPS dialog appears again for
        // openStation.
        openStation("City Tank Nord");
        tapPump(0);
        assertTrue(refuelToReceipt("City Tank Nord", "Pump 1").contains("Pump 1"));
        // No PIN screen was ever added for this account.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT"));
    }

    @Test
    public void lngWithVehicleProduct() throws Exception {
        login("anna@example.com");
        openStation("LNG Hub West");
        tapPump(0);
        // Not instructed yet: the security instructions, then the vehicle products.
        dialog(R.string.lng_security_title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The started instructions activity is found by class and finished with its continue
        // button; its video name tells which step it was.
        assertTrue(finishStarted(InstructionsActivity.class, this::pressContinue).getIntent()
                .getStringExtra("video_url").endsWith("_SECURITY.mp4"));
        RecyclerView vehicles = screen("SELECT_VEHICLE_FRAGMENT").requireView().findViewById(R.id.vehicles_grid_rv);
        // Two vehicle products at this station; the first is the truck.
        assertEquals(2, vehicles.getAdapter().getItemCount());
        RecyclerView.ViewHolder truck = vehicles.findViewHolderForAdapterPosition(0);
        assertEquals("Truck 40 t", ((TextView) truck.itemView).getText().toString());
        truck.itemView.performClick();
        assertTrue(finishStarted(InstructionsActivity.class, this::pressContinue).getIntent()
                .getStringExtra("video_url").endsWith("lng_truck_CHECK.mp4"));
        // The pressure question with its two pictures; the first is "higher".
        AlertDialog pressure = dialog(R.string.lng_pressure_dialog_title);
        // Advances one second before the screenshot, so the dialog's delayed work has run.
        idleFor(1000);
        TestSupport.screenshot(pressure.getWindow().getDecorView(), "pressure-dialog");
        // The picture buttons are found by walking the dialog's view tree in child order, so index
        // 0 is the first one.
        imageButtons(pressure.getWindow().getDecorView()).get(0).performClick();
        assertTrue(finishStarted(InstructionsActivity.class, this::pressContinue).getIntent()
                .getStringExtra("video_url").endsWith("lng_truck_PRESSURE_HIGHER.mp4"));
        // Instructed now: the pump is reserved and the PIN authorizes the truck's product.
        assertEquals("LNG-TRUCK-40", ((app.model.response.VehicleProduct) screen("PIN_CODE_FRAGMENT")
                .requireArguments().getSerializable("vehicle_product")).getProductId());
        enterRightPin();
        assertTrue(refuelToReceipt("LNG Hub West", "Pump 1").contains("LNG"));
    }

    private void pressContinue(InstructionsActivity instructions) {
        instructions.findViewById(R.id.instructions_continue_button).performClick();
    }

    /**
     * Collects every ImageButton under view depth-first, in child order, the root included.
     */
    private static List<ImageButton> imageButtons(View view) {
        List<ImageButton> found = new ArrayList<>();
        if (view instanceof ImageButton)
            found.add((ImageButton) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(imageButtons(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    @Test
    public void otherPaymentWithUnpaidSaferPayStaysOnPumps() throws Exception {
        login("paul@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        // The page answers cancel first, because Backend has not yet been set to paid.
        assertEquals("cancel", pay());
        screen("SELECT_PUMP_FRAGMENT");
        // A cancelled payment starts no filling.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT"));
        assertTrue(touchable());
        // Once the page answers paid, the filling is authorized.
        Backend.setPaymentPaid(true);
        tapPump(0);
        assertEquals("success", pay());
        screen("REFUELLING_FRAGMENT");
    }

    /** Goes through the payment page; returns the payment_status handed back. */
    private String pay() {
        // Reads the extra from the result intent the page activity set, not from the intent that
        // started it.
        return shadowOf(finishStarted(SaferPayActivity.class, page -> {
            // WebView loads nothing here, so the test is the browser: it opens the page and follows where it leads.
            WebView web = page.findViewById(R.id.saferpay_webview);
            // The URL last loaded into the WebView is fetched over HTTP from Backend.
            String next = followPage(shadowOf(web).getLastLoadedUrl());
            // Reporting a page start at the redirect target to the WebViewClient is what makes the
            // activity set its result and finish.
            shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        })).getResultIntent().getStringExtra("payment_status");
    }

    /** The address the payment page sends the browser on to. */
    private String followPage(String url) {
        try {
            // A plain HTTP GET; the response is expected to be HTML with a meta refresh.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            paymentPage = html;
            // Takes the text after url= up to the next quote, which is the refresh target.
            Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(html);
            // The page is the failure message, so a missing redirect shows what came back.
            assertTrue(html, refresh.find());
            return refresh.group(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refuellingGoesOnAfterTheScreenIsRecreated() {
        login("anna@example.com");
        // Timer threads running before the flow; only timers started later are expected to end.
        Set<Thread> before = timers();
        openStation("City Tank Nord");
        tapPump(0);
        enterRightPin();
        screen("REFUELLING_FRAGMENT");
        withoutCrashes(() -> {
            // recreate replaces the activity; main must follow it, or later steps would use the
            // destroyed one.
            main = TestSupport.controller(main).recreate().get();
            assertTrue(receipt().contains("Pump 1  Diesel"));
            // After the receipt, every timer the flow started must be gone.
            waitFor(() -> before.containsAll(timers()));
        });
    }

    @Test
    public void closingTheQrCodeScreenEndsItsPolling() {
        login("anna@example.com");
        Set<Thread> before = timers();
        // This indoor station opens the QR code screen directly instead of the pumps.
        openStation("City Tank Shop Sued");
        screen("QRCODE_FRAGMENT");
        withoutCrashes(() -> closeAndAwaitPollingEnd(before));
    }

    @Test
    public void closingThePinScreenEndsItsReceiptPolling() {
        login("anna@example.com");
        Set<Thread> before = timers();
        openStation("City Tank Shop Sued");
        // The PIN screen comes up without a tap here; enterRightPin waits for it.
        enterRightPin();
        withoutCrashes(() -> closeAndAwaitPollingEnd(before));
    }

    @Test
    public void reservationAnsweredWhilePausedOpensPinOnReturn() {
        login("anna@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        // Paused only, not stopped: the reservation response arrives while the activity is not
        // resumed.
        TestSupport.controller(main).pause();
        waitMillis(1500);
        // The PIN screen waits for the resume instead of opening while the activity is paused.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT"));
        TestSupport.controller(main).resume();
        idleFor(1000);
        screen("PIN_CODE_FRAGMENT");
    }

    @Test
    public void mileageAnsweredInTheBackgroundGoesOnOnReturn() {
        login("fleet@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        Fragment mileage = screen("MILEAGE_FRAGMENT");
        ((EditText) mileage.requireView().findViewById(R.id.enter_mileage_edit_text)).setText("130000");
        mileage.requireView().findViewById(R.id.next_to_pin_button).performClick();
        // Stopped here, so the mileage response comes in with the activity in the background;
        // restart and resume then bring it back.
        TestSupport.controller(main).pause().stop();
        waitMillis(1500);
        TestSupport.controller(main).restart().resume();
        idleFor(1000);
        assertEquals(130000, screen("PIN_CODE_FRAGMENT").requireArguments().getInt("mileage_number"));
    }

    @Test
    public void indoorQrCodeToReceipt() {
        login("anna@example.com");
        openStation("City Tank Shop Sued");
        Fragment qr = screen("QRCODE_FRAGMENT");
        // A drawable in the image view shows that the QR code was generated.
        assertNotNull(((ImageView) qr.requireView().findViewById(R.id.qr_code_iv)).getDrawable());
        // The till scans the code; the server then waits for the PIN.
        Fragment pin = screen("PIN_CODE_FRAGMENT");
        // The PIN screen receives the indoor environment for this purchase.
        assertEquals("indoor", pin.requireArguments().getString("environment_in_use"));
        enterRightPin();
        assertTrue(receipt().contains("Purchase at the till\nTotal: 23.80 EUR"));
    }

    @Test
    public void cancelDuringRefuellingEndsWithCancelledReceipt() {
        login("anna@example.com");
        openStation("City Tank Nord");
        tapPump(0);
        // Offline, the screen does not poll, so the filling stays at its start while the cancel goes out.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Null network info makes the app see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enterRightPin();
        screen("REFUELLING_FRAGMENT");
        // The offline dialog shows that the screen noticed the missing network.
        dialog(R.string.no_internet_connection_title);
        ImageButton back = main.findViewById(R.id.back_button);
        back.performClick();
        dialog(R.string.ask_cancel_transaction_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The back button stays disabled while the cancel is under way.
        assertFalse(back.isEnabled());
        waitMillis(1000);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        String receipt = receipt();
        assertTrue(receipt, receipt.contains("TRANSACTION CANCELLED"));
    }

    @Test
    public void favouriteStarFollowsTheServer() throws Exception {
        login("anna@example.com");
        openStation("City Tank Nord");
        screen("SELECT_PUMP_FRAGMENT");
        ImageButton star = main.findViewById(R.id.add_to_favorites_button);
        assertEquals(View.VISIBLE, star.getVisibility());
        // The seeded station starts as a favourite.
        assertTrue(shows(star, R.drawable.ic_star_filled));
        TestSupport.idleFor(5000); // the news banner over the toolbar goes after five seconds
        TestSupport.screenshot(main, "pump-screen");
        star.performClick();
        // Waits until the button is clickable again and shows the empty star, which marks the
        // server's response as applied.
        waitFor(() -> star.isClickable() && shows(star, R.drawable.ic_star_empty));
        // The stored selected station carries the new favourite state as JSON.
        assertTrue(Prefs.getString(app, "selected_station").contains("\"IsFavorite\":false"));
        star.performClick();
        waitFor(() -> star.isClickable() && shows(star, R.drawable.ic_star_filled));
    }

    private boolean shows(ImageView view, int drawable) {
        // Compares constant states, since each getDrawable call returns a new Drawable that never
        // matches by identity.
        return view.getDrawable() != null
                && view.getDrawable().getConstantState() == main.getDrawable(drawable).getConstantState();
    }

    @Test
    public void preAuthAmountChange() {
        login("paul@example.com");
        openStation("City Tank Nord");
        Fragment pumps = screen("SELECT_PUMP_FRAGMENT");
        // This account pays through the payment page, with a preset amount of 100 EUR.
        assertEquals("Pre-authorized amount: 100 EUR", text(pumps, R.id.pre_auth_amount_info));
        pumps.requireView().findViewById(R.id.change_pre_auth_btn).performClick();
        finishStarted(PreAuthAmountActivity.class, amounts -> {
            ListView list = amounts.findViewById(R.id.pre_auth_list);
            assertEquals(5, list.getAdapter().getCount());
            assertEquals("40 EUR", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
            // Position 1 is the 40 EUR entry checked just above.
            list.performItemClick(null, 1, 1);
        });
        assertEquals("Pre-authorized amount: 40 EUR", text(pumps, R.id.pre_auth_amount_info));
        // The payment page asks for the amount chosen.
        tapPump(0);
        pay();
        // The page fetched by followPage asks for the chosen 40 EUR, not the earlier 100.
        assertTrue(paymentPage, paymentPage.contains("Payment of 40 EUR"));
    }
}
