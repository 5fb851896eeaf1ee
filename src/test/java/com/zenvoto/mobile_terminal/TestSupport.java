/*
 * Gives every Robolectric test the same start. startBackend resets the server and the static state
 * that stays behind between tests run in one JVM. launch and followStarted build activities
 * through track, so that destroyFinished and controller can find them later. waitFor pumps the
 * main looper until a condition holds, and login chains these steps into the whole sign-in path.
 * startBackend must run first in each test, because it clears the tracked list and the caches the
 * later steps depend on.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.utils.ApiConfig;

import com.squareup.picasso.PicassoProvider;
import com.zenvoto.mobile_terminal.activities.fragments.stations.SelectStationFragment;
import com.zenvoto.mobile_terminal.activities.flow.routing.SessionState;
import com.zenvoto.mobile_terminal.activities.map.MapFragment;
import com.zenvoto.mobile_terminal.activities.payment.qrcode.QrCodePaymentFragment;
import com.zenvoto.mobile_terminal.activities.pincode.PinCodeFragment;
import com.zenvoto.mobile_terminal.activities.pumpselect.PumpSelectFragment;
import com.zenvoto.mobile_terminal.activities.refuelling.RefuellingFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared steps of the app's tests: the backend stand-in, waiting for answers, following started activities. */
public final class TestSupport {

    /** The activities this test built, so that those that finish are destroyed as the system would. */
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    private TestSupport() {
    }

    /** Starts the backend stand-in with fresh data and points the app's server settings at it. */
    public static void startBackend() {
        // Backend.start returns the server's base URL; both app URLs point at it, so every request
        // reaches the same server.
        ApiConfig.BASE_URL = Backend.start();
        ApiConfig.PACE_URL = ApiConfig.BASE_URL;
        // Reset after start, so each test begins with the seed data whatever the previous test
        // changed.
        Backend.reset();
        // A new process: the app's static state from an earlier test goes, the manifest's providers start.
        activities.clear();
        // The non-final statics of these classes are cleared, since loaded classes are reused
        // across tests and their leftover values would carry into the next test.
        for (Class<?> type : new Class<?>[]{MainActivity.class, LoginActivity.class, SessionState.class,
                SelectStationFragment.class, MapFragment.class, PumpSelectFragment.class, PinCodeFragment.class,
                QrCodePaymentFragment.class, RefuellingFragment.class})
            clearStatics(type);
        try {
            // lifecycle keeps the first test's Application for every AndroidViewModel
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            // With the singleton gone, the next lookup builds a factory for the current
            // Application.
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The Picasso provider is set up again on each call, against the current test's
        // application.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            // FileProvider keeps the first test's cache directory as its root
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Resets every static non-final field of the type: boolean to false, int to 0, anything else
     * to null. The listed classes must therefore hold only boolean, int or reference statics,
     * because set rejects a null for other primitive types.
     */
    private static void clearStatics(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
                }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher activity, as the app's start does. */
    public static MainActivity launch() {
        // Registered through track, so controller and destroyFinished can find it; setup runs
        // create through resume.
        return track(Robolectric.buildActivity(MainActivity.class)).setup().get();
    }

    private static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        activities.add(controller);
        return controller;
    }

    /** The controller of an activity this test built. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : activities)
            if (controller.get() == activity)
                return (ActivityController<T>) controller;
        throw new AssertionError("not built through TestSupport: " + activity);
    }

    /** Destroys the activities that have finished, as the system does once the next one shows. */
    public static void destroyFinished() {
        // Iterates over a copy, because matching controllers are removed from the list inside the
        // loop.
        for (ActivityController<?> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                try {
                    // These calls throw for an activity that is already paused or stopped; the
                    // exception is swallowed so that destroy still runs.
                    controller.pause().stop();
                } catch (RuntimeException alreadyStopped) {
                    // destroyed below all the same
                }
                controller.destroy();
            }
        }
    }

    /** From the app's start: the login screen, filled in and sent; returns the main screen that follows. */
    public static MainActivity login(String email, String password) {
        MainActivity start = launch();
        LoginActivity login = followStarted(start, LoginActivity.class);
        // the launcher asks for the login screen twice (its header finds no user either): only one is shown
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every further start intent of the launcher, so a later lookup on it does not pick
        // up the duplicate login screen.
        while (shadowOf(start).getNextStartedActivity() != null)
            shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Waits for the login screen to finish, which marks the point at which the started
        // MainActivity is looked for.
        waitFor(login::isFinishing);
        return followStarted(login, MainActivity.class);
    }

    /** Runs the main looper until the condition holds (Volley answers on it), failing after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, not looper time, because responses arrive from real network
        // threads. For example, a condition that holds after 300 ms returns after about 15 passes
        // with 20 ms sleeps.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets posted and delayed work on the main looper run. */
    public static void idleFor(long millis) {
        // Advances the paused looper's clock by millis and runs the delayed tasks that fall due;
        // waitFor runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Builds and resumes the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followStarted(Activity from, Class<T> type) {
        // Takes the started intents in order and skips those for other activities until one names
        // the type; the assertion fails once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        T next = track(Robolectric.buildActivity(type, intent)).setup().get();
        // Runs after the new activity is set up, so a finishing predecessor is destroyed only once
        // its successor is resumed.
        destroyFinished();
        return next;
    }

    /** Draws the activity's window into target/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's root view, such as a dialog's, into target/NAME.png. */
    public static File screenshot(View root, String name) throws Exception {
        // The view must already be laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
