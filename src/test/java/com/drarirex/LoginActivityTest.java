package com.drarirex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.drarirex.utils.PersistenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    @Test
    public void loginChecksNetworkThenDomainUserAndPassword() throws Exception {
        LoginActivity activity = startLogin();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        login(activity, "", "", "");
        assertEquals(activity.getString(R.string.msg_not_internet), awaitDialog(null));
    }
}
