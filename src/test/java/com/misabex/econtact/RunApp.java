/*
 * Runs the app inside Robolectric's simulated Android from one JUnit method. It optionally logs in
 * first, then opens the launcher activity and each activity it forwards to, waits for the screens
 * to settle, prints their texts and renders the last screen to a PNG. open turns an intent's
 * component class name into a built and set-up activity, and printTexts walks the view tree depth
 * first. Work posted to the main looper runs only when idle() is called, so the waits alternate
 * idle() with short sleeps that let background threads answer.
 */
package com.misabex.econtact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.misabex.helper.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Robolectric hosts it (not a test): opens the launcher activity named by the
 * manifest, follows where it forwards, prints the screen's texts and saves a screenshot under target/.
 * The stand-in server must run first. With -Dlogin=NAME -Dpassword=PASSWORD it logs in through the
 * login screen before. Run: mvn -q test -Dtest=RunApp [-Dlogin=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Set before any screen is built, so every activity created below sees this host;
        // -Dserver=HOST replaces the loopback default.
        ServerSettings.getInstance().Authenticate_Server = System.getProperty("server", "127.0.0.1");
        Context app = RuntimeEnvironment.getApplication();
        String login = System.getProperty("login");
        if (login != null) {
            Activity screen = Robolectric.setupActivity(LoginActivity.class);
            ((EditText) screen.findViewById(R.id.etLoginName)).setText(login);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btnConfirmLogin).performClick();
            // Waits at most 500 rounds of idle plus 10 ms, about five seconds. The sleep gives
            // network threads time, since idle only runs main-thread work. The login screen
            // finishing is taken as success.
            for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // A login that never finished is only reported; the run still goes on to the launcher.
            System.out.println(screen.isFinishing() ? "Logged in as " + login : "Login did not complete");
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(intent);
        // Follows forwarding: while the current screen has finished itself and started another,
        // that one is opened. peek tests for a started intent without consuming it; get consumes
        // it. A launcher that forwards to login therefore ends on the login screen.
        while (screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() != null) {
            screen = open(shadowOf(screen).getNextStartedActivity());
        }
        // Gives loading about two seconds (100 rounds of 20 ms) before the capture.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Renders real pixels only because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; there is one file per activity class,
        // overwritten on each run.
        File file = new File("target", "screenshot-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Opening " + type.getName());
        // Passing the intent keeps its extras for the opened activity; setup drives it through
        // create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, visible children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields extend TextView, so their labels and typed text print too; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
