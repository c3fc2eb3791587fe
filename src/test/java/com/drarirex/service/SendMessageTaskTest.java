/*
 * Runs MessageService for real after a login and follows each queued message through SmsManager,
 * fired sent and delivery results, and the reports that reach WebServiceStub. It also covers a
 * revoked token, which stops sending and leads back to login, and a lost or refused report.
 * Counters and texts are read from MainActivity's statics and views, which persist across tests.
 */
package com.drarirex.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;

import com.drarirex.AppTest;
import com.drarirex.LoginActivity;
import com.drarirex.MainActivity;
import com.drarirex.R;
import com.drarirex.custom.MessageDialog;
import com.drarirex.utils.PersistenceUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendMessageTaskTest extends AppTest {

    private ServiceController<MessageService> service;
    /**
     * Shadow of the default SmsManager, which records the parameters of the last sendTextMessage
     * call, including its PendingIntents.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    /** presses Start and runs the service that MainActivity started, as the phone would */
    private MainActivity startSending(MainActivity activity) {
        activity.findViewById(R.id.btnStart).performClick();
        // startCommand calls onStartCommand, whose Timer runs the first SendMessageTask at once on
        // its own thread; the test then waits on the main looper.
        service = Robolectric.buildService(MessageService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        return activity;
    }

    private TextSmsParams awaitSms() throws InterruptedException {
        await(() -> sms.getLastSentTextMessageParams() != null);
        TextSmsParams sent = sms.getLastSentTextMessageParams();
        // Clearing the record makes the next awaitSms wait for a new message, not return this one
        // again.
        sms.clearLastSentTextMessageParams();
        return sent;
    }

    @After
    public void stopService() {
        // Destroy cancels the Timer so that no task runs into the next test; tests that never
        // pressed Start leave the field null.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void queuedMessagesAreSentAndReported() throws Exception {
        // The counters are statics that earlier tests changed, so they are zeroed before counting.
        MainActivity.messages = MainActivity.messages_send = MainActivity.messages_send_failed = 0;
        MainActivity activity = startSending(loginToMain());
        TextSmsParams first = awaitSms();
        assertEquals("5550101", first.getDestinationAddress());
        assertEquals("Your order has shipped.", first.getText());
        // A sent result of OK with no delivery report is reported as not failed, so 101 maps to
        // false below.
        first.getSentIntent().send(Activity.RESULT_OK); // and no delivery report comes

        TextSmsParams second = awaitSms();
        assertEquals("5550102", second.getDestinationAddress());
        assertEquals("Your appointment is tomorrow at 10:00.", second.getText());
        // A generic failure is reported as failed, so 102 maps to true.
        second.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        // Waits until both reports have arrived and the pending count has dropped back to 0.
        await(() -> webService.reported.size() == 2 && "0".equals(text(activity, R.id.txtMessagesNotSend)));
        assertFalse(webService.reported.get(101L));
        assertTrue(webService.reported.get(102L));
        assertEquals("2", text(activity, R.id.txtMessages));
        assertEquals("1", text(activity, R.id.txtMessagesSend));
        assertEquals("1", text(activity, R.id.txtMessagesSendFailed));
        // However many messages went out, the SMS_SENT receiver is registered once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_SENT")).size());
    }

    @Test
    public void reportLostOnTheNetworkLetsTheTaskFetchAgain() throws Exception {
        startSending(loginToMain());
        TextSmsParams first = awaitSms();
        // With the service down, the report for this failure cannot be delivered.
        webService.stop();
        first.getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
        // The pending count still returns to 0 even though the report was lost.
        await(() -> MainActivity.messages_not_send == 0);
    }

    @Test
    public void invalidTokenStopsSendingAndAsksToLogIn() throws Exception {
        MainActivity activity = loginToMain();
        // Revoked before Start, so the very first message fetch is refused.
        webService.revokeTokens();
        startSending(activity);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Kept before awaitDialog resets the shadow, so its OK button can be pressed afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Token invalid, please login again.", awaitDialog());
        assertEquals(MessageService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        // OK on the token dialog sets the login flag to 0 and opens LoginActivity.
        dialog.findViewById(R.id.tvOK).performClick();
        assertEquals("0", PersistenceUtils.getSharedInstance().get("login"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondButtonRunsTheCallersListener() throws Exception {
        boolean[] clicked = {false};
        // The listener passed as the last argument must run when the second button, tvOK, is
        // clicked.
        MessageDialog.showMessageDialogTwoButton(loginToMain(), "Token invalid, please login again.", "Cancel", "Login", v -> clicked[0] = true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOK).performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void refusedReportShowsTheServicesMessage() throws Exception {
        startSending(loginToMain());
        TextSmsParams first = awaitSms();
        webService.revokeTokens();
        // A delivery result of OK makes the app report the message. The report is refused with the
        // token revoked, and the service's own message is shown unchanged.
        first.getDeliveryIntent().send(Activity.RESULT_OK);
        assertEquals("Token invalid.", awaitDialog());
    }
}
