package com.example.meshwardriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as a user would: type, click, wait for the server's answer, follow a screen change. */
final class Flows {
    private Flows() {}

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    static void until(BooleanSupplier condition) {
        // 500 rounds of 10 ms give about 5 s, plus idle time, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling before each check applies results posted from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Moves the main looper's clock on (polling and animations). */
    static void idleFor(long millis) {
        // Advances the paused looper clock and runs delayed tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Every text that a view (a screen, a dialog, a list row) shows, one a line. */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // isShown() is false for hidden views and their descendants, so they add nothing.
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Logs in on the launcher screen; returns the screen it routes to (null if it stays). */
    static Intent logIn(String phone) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.etPhone, phone);
        type(login, R.id.etPassword, "123456");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits until the login either starts another screen or shows its error.
        until(() -> shadowOf(login).peekNextStartedActivity() != null
                || login.findViewById(R.id.tvError).isShown());
        // Returns null when the login only showed the error.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the screen that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, unlike create() alone.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
