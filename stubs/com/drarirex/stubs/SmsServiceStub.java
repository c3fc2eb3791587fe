package com.drarirex.stubs;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's SMS service ("isms"), which the host has none of: it only names a
 * subscription, so that SmsManager's own divideMessage and sendTextMessage run. What the network
 * answers is the host's part: a test fires the PendingIntents that sendTextMessage got.
 */
public class SmsServiceStub extends ISms.Default {

    private final Binder binder = new Binder();

    public static void install() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsServiceStub());
    }

    @Override
    public int getPreferredSmsSubscription() {
        // Always subscription 1 here, unlike the phone's default SMS subscription.
        return 1;
    }

    @Override
    public IBinder asBinder() {
        return binder; // TelephonyManager drops a service without a binder
    }
}
