/*
 * Starts the app from scratch through TestSupport and follows the launcher to LoginActivity. It
 * then checks that each input and button is drawn with visible words and saves a screenshot. The
 * qualifiers fix a 360 by 640 dp xhdpi screen. Native graphics mode makes draw produce real
 * pixels, so the file is more than a blank bitmap.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;

import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start, as the README runs it: the backend stand-in, then the launcher activity, which shows the login
 * screen to a user who is not logged in; its screenshot goes to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        TestSupport.startBackend();
        MainActivity main = TestSupport.launch();
        LoginActivity login = TestSupport.followStarted(main, LoginActivity.class);

        // The fields and buttons are on the screen, each with its words.
        for (int id : new int[]{R.id.login_email, R.id.login_password, R.id.login_button, R.id.guest_login_button,
                R.id.register_button}) {
            TextView view = login.findViewById(id);
            // EditTexts start empty, so their hint carries the words; buttons carry text.
            CharSequence words = view instanceof EditText ? view.getHint() : view.getText();
            // The resource entry name is the failure message, so a failing check names the view.
            assertTrue(login.getResources().getResourceEntryName(id),
                    view.isShown() && view.getGlobalVisibleRect(new Rect()) && words.length() > 0);
        }
        File screenshot = TestSupport.screenshot(login, "start-screen");
        assertTrue(screenshot.length() > 0);
        System.out.println("Screenshot of the first screen: " + screenshot.getAbsolutePath());
    }
}
