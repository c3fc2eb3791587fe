/*
 * Robolectric tests of the login screen against the local WebServiceStub. A good login stores the
 * login flag, the company id, the password and a token pair, then starts MainActivity. A failure
 * shows either the service's message or a local check's message in a dialog, and starts nothing.
 * The chosen interval and the remembered password persist through PersistenceUtils and come back
 * in later activities.
 */
package com.drarirex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import com.drarirex.utils.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * The same shared store that the activities read and write, so the tests can check what the
     * screens saved.
     */
    private static final PersistenceUtils settings = PersistenceUtils.getSharedInstance();

    @Test
    public void loginOpensMainActivityWithTokenStored() throws Exception {
        LoginActivity activity = startLogin();
        login(activity, "acme", "alice", "secret");
        assertEquals(MainActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals("1", settings.get("login"));
        assertEquals("C1", settings.get("ciaid"));
        assertEquals("secret", settings.get("pwd"));
        // 36 is the length of a UUID string, which is what WebServiceStub issues as both token and
        // secret.
        assertEquals(36, settings.get("token").length());
        assertEquals(36, settings.get("tokensecret").length());
    }

    @Test
    public void loginWithoutRememberMeStoresNoPassword() throws Exception {
        LoginActivity activity = startLogin();
        // One click flips remember-me from the state it starts in; after that login, the stored
        // password stays empty.
        activity.findViewById(R.id.toggleButtonRememberMe).performClick();
        login(activity, "acme", "alice", "secret");
        assertEquals(MainActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals("", settings.get("pwd"));
    }

    @Test
    public void loginShowsWhyItFailed() throws Exception {
        LoginActivity activity = startLogin();
        login(activity, "acme", "alice", "wrong");
        assertEquals("Invalid domain, user name or password.", awaitDialog());

        // awaitDialog cleared the last dialog, so each failure is checked against a fresh one.
        login(activity, "acme", "bob", "secret");
        assertEquals("Company list not found.", awaitDialog());

        // The connectivity check still sees a network, so the request fails at the HTTP level and
        // the app shows its connection error.
        webService.stop();
        login(activity, "acme", "alice", "secret");
        assertEquals("Network is error, please check your internet!", awaitDialog());
        // None of the three failed logins started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginChecksNetworkThenDomainUserAndPassword() throws Exception {
        LoginActivity activity = startLogin();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the network message comes first, even though every field is
        // empty.
        shadowOf(manager).setActiveNetworkInfo(null);
        login(activity, "", "", "");
        assertEquals(activity.getString(R.string.msg_not_internet), awaitDialog());

        shadowOf(manager).setActiveNetworkInfo(network);
        String[] fields = {"", "", ""};
        int[] messages = {R.string.msg_enter_domain, R.string.msg_enter_user, R.string.msg_enter_pwd};
        // Fields are filled one per pass: all empty asks for the domain, then domain "x" asks for
        // the user, then user "x" asks for the password, so the checks run in that order.
        for (int i = 0; i < 3; i++) {
            login(activity, fields[0], fields[1], fields[2]);
            assertEquals(activity.getString(messages[i]), awaitDialog());
            fields[i] = "x";
        }
    }

    @Test
    public void chosenIntervalIsStoredAndComesBack() throws Exception {
        Spinner spinner = (Spinner) startLogin().findViewById(R.id.spinner);
        // Idling delivers the spinner's selection callback. Position 3 stores "3" and 15 * 60 *
        // 1000 = 900000 ms.
        spinner.setSelection(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("3", settings.get("time_position"));
        assertEquals(String.valueOf(15 * 60 * 1000), settings.get("time"));

        spinner = (Spinner) Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.spinner);
        assertEquals(3, spinner.getSelectedItemPosition());
        // A new MainActivity loads the stored interval into the static time.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(15 * 60 * 1000, MainActivity.time);
    }

    @Test
    public void rememberedPasswordIsFilledInAndClearedByTheToggle() {
        // Stored before setup, skipping startLogin, which would clear it.
        settings.put("pwd", "secret");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("secret", text(activity, R.id.editTextPwd));

        activity.findViewById(R.id.toggleButtonRememberMe).performClick();
        assertEquals("", text(activity, R.id.editTextPwd));
        assertEquals("", settings.get("pwd"));
    }
}
