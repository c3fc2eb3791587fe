package com.drarirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarirex.stubs.SmsServiceStub;
import com.drarirex.stubs.WebServiceStub;
import com.drarirex.utils.PersistenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the web service and SMS stand-ins of stubs/ around each test, and holds what the tests
 * of the jobs share. The app's singletons and MainActivity's statics live for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected WebServiceStub webService;

    @Before
    public void startStandIns() throws Exception {
        // The stub listens on the port and path of ws_url, so the app's requests reach it
        // unchanged.
        webService = new WebServiceStub(RuntimeEnvironment.getApplication().getString(R.string.ws_url));
        // Registered before each test, so SmsManager finds an isms service.
        SmsServiceStub.install();
        // The singleton outlives the test, but the application is new each test, so it is pointed
        // at that application again.
        PersistenceUtils.getSharedInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStandIns() {
        // Frees the port, so the next test's stub can bind it.
        webService.stop();
    }

    /** the launcher, with what an earlier test stored cleared */
    protected static LoginActivity startLogin() {
        // Empty pwd and position 0 start the screen with no remembered password and the first
        // interval.
        PersistenceUtils.getSharedInstance().put("pwd", "");
        PersistenceUtils.getSharedInstance().put("time_position", "0");
        return Robolectric.setupActivity(LoginActivity.class);
    }

    /** fills in the login screen and presses Login */
    protected static void login(LoginActivity activity, String domain, String user, String pwd) {
        ((TextView) activity.findViewById(R.id.editTextDomain)).setText(domain);
        ((TextView) activity.findViewById(R.id.editTextUserName)).setText(user);
        ((TextView) activity.findViewById(R.id.editTextPwd)).setText(pwd);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /** the activity that the given one started, once it is started */
    protected static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array hands the intent out of the lambda; getNextStartedActivity consumes it, so it
        // is read only once.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** logs in with an interval of 1 hour, so that the timer runs once a test, and opens MainActivity */
    protected static MainActivity loginToMain() throws InterruptedException {
        LoginActivity activity = startLogin();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(5);
        shadowOf(getMainLooper()).idle();
        login(activity, "acme", "alice", "secret");
        return Robolectric.buildActivity(MainActivity.class, awaitStarted(activity)).setup().get();
    }

    /** runs the main looper, where Volley answers, until the condition holds */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of at least 20 ms, about 10 s.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(getMainLooper()).idle();
            // Volley answers on its own threads and posts to the main looper; sleeping lets those
            // posts arrive.
            Thread.sleep(20);
        }
    }

    /** the message of the next dialog shown */
    protected static String awaitDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reset so the next awaitDialog waits for a new dialog instead of returning this one.
        ShadowDialog.reset();
        return ((TextView) dialog.findViewById(R.id.lblMsg)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
