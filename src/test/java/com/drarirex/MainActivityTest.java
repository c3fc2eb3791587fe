/*
 * Robolectric tests of the main screen after a real login through the local web service. Start and
 * Stop swap their enabled state, start or stop MessageService, and drive the countdown text. Start
 * needs a network. Either logout button stops the service and returns to login. Back goes home
 * without stopping anything. Services are only recorded as started or stopped here, never run.
 */
package com.drarirex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.drarirex.service.MessageService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startAndStopSending() throws Exception {
        // loginToMain picks the one-hour interval, which is why the countdown shows 60:00.
        MainActivity activity = loginToMain();
        View start = activity.findViewById(R.id.btnStart), stop = activity.findViewById(R.id.btnStop);
        start.performClick();
        // Lets the countdown post its first tick.
        shadowOf(getMainLooper()).idle();
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());
        assertEquals(MessageService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("60:00 Minutes", text(activity, R.id.txtTime));

        stop.performClick();
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        assertEquals(MessageService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Stop resets the countdown text to zero.
        assertEquals("0 Second", text(activity, R.id.txtTime));
    }

    @Test
    public void recreatedMainScreenCanStillStopTheCountdown() throws Exception {
        loginToMain().findViewById(R.id.btnStart).performClick();
        // A second MainActivity is built without the login intent, and Stop is pressed on it, not
        // on the screen that started the countdown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnStop).performClick();
        // Ninety minutes is past the 60-minute countdown, so any countdown left running would have
        // ticked; the text must still read 0 Second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertEquals("0 Second", text(activity, R.id.txtTime));
    }

    @Test
    public void startNeedsNetwork() throws Exception {
        MainActivity activity = loginToMain();
        // Dropping the network after login makes the Start click fail its check.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals(activity.getString(R.string.msg_not_internet), awaitDialog());
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void eachLogoutButtonStopsSendingAndOpensLogin() throws Exception {
        // Each pass logs in again, because logging out finishes the activity.
        for (int button : new int[]{R.id.btnLogout, R.id.btnLogout1}) {
            MainActivity activity = loginToMain();
            activity.findViewById(R.id.btnStart).performClick();
            activity.findViewById(button).performClick();
            assertEquals(MessageService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backKeyGoesHomeAndKeepsSending() throws Exception {
        MainActivity activity = loginToMain();
        // A true return means the key was consumed. A home intent is started instead of the
        // activity finishing, and the service keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStoppedService());
    }
}
