/*
 * Runs the sending screen: it shows four message counters and starts or stops MessageService
 * together with a repeating countdown whose length is the "time" preference. Counters, the current
 * activity, the service intent and the timer are static, so other code can change the counts and
 * post to handler, and a recreated screen picks up the same values. Handler codes are 0 for an
 * error dialog, 1 to stop the service and prompt a re-login, and 2 to refresh the counters. At
 * each finish the countdown restarts itself unless messages_not_send is above zero.
 */
package com.drarirex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarirex.custom.CountDownTimer;
import com.drarirex.custom.MessageDialog;
import com.drarirex.service.MessageService;
import com.drarirex.utils.AppUtils;
import com.drarirex.utils.PersistenceUtils;

public class MainActivity extends AppCompatActivity {

    private Button btnLogout,btnStart,btnStop;
    private ImageButton btnLogout1;
    private TextView txtTime;
    /**
     * Static so the static handler can update them; onCreate rebinds them to each new layout.
     */
    private static TextView txtMessages,txtMessagesSend,txtMessagesSendFailed,txtMessagesNotSend;
    /**
     * Built once and reused, so stopService in a later instance refers to the same service.
     */
    private static Intent messageService = null; //启动service的参数

    /**
     * Set in onCreate; the handler uses it to show dialogs and to navigate back to login.
     */
    public static Activity act = null;
    /**
     * Static so the counts survive a new instance; onCreate and handler code 2 both copy them into
     * the text views.
     */
    public static int messages=0,messages_send=0,messages_send_failed=0,messages_not_send=0;
    /**
     * Countdown length in milliseconds; onCreate overwrites this default with the stored
     * preference.
     */
    public static long time=15000;
    /**
     * Static so a new instance can cancel the previous instance's timer before replacing it.
     */
    public static CountDownTimer countDownTimer = null;

    /**
     * 更新界面的Handler
     */
    public static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg != null){
                try {
                    if(msg.what == 0){ //错误信息
                        MessageDialog.showMessageDialog(act, msg.obj.toString());
                    }else if(msg.what == 1){ //需要重新登入

                        // The null check is needed because the intent is first created in
                        // onCreate. The listener passed with the two labels resets the "login"
                        // flag to "0", then opens the login screen and finishes the current
                        // activity.
                        if (messageService != null) {
                            act.stopService(messageService); //停止消息Service
                        }
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PersistenceUtils.getSharedInstance().put("login", "0"); //取消登入状态
                                act.startActivity(new Intent(act, LoginActivity.class));
                                act.finish();
                            }
                        };
                        MessageDialog.showMessageDialogTwoButton(act, msg.obj.toString(), "Cancel", "Login", onClickListener);
                    }else if(msg.what == 2){ //更新主界面数据
                        txtMessages.setText(String.valueOf(messages));
                        txtMessagesSend.setText(String.valueOf(messages_send));
                        txtMessagesNotSend.setText(String.valueOf(messages_not_send));
                        txtMessagesSendFailed.setText(String.valueOf(messages_send_failed));
                    }
                } catch (Exception e) {
                    MessageDialog.showMessageDialog(act, "Handler: " + e.toString());
                }
            }
        }
    };

    //返回键改为回到桌面
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key is handled; it sends the user to the home screen
        // instead of finishing, so this activity stays alive.
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { //禁用正在运行应用的返回键
            Intent i = new Intent(Intent.ACTION_MAIN); //回到桌面
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * These lifecycle hooks only log before calling super.
     */
    protected void onResume() {
        Log.i("onResume", "1");
        super.onResume();
    }

    protected void onPause() {
        Log.i("onPause", "1");
        super.onPause();
    }

    protected void onUserLeaveHint() {
        Log.i("onUserLeaveHint", "1");
        super.onUserLeaveHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // Assigned first so handler messages go to this instance even if a later step throws.
            act = this;
            PersistenceUtils.getSharedInstance().initialize(this);

            txtTime = (TextView) findViewById(R.id.txtTime);
            txtMessages = (TextView) findViewById(R.id.txtMessages);
            txtMessagesSend = (TextView) findViewById(R.id.txtMessagesSend);
            txtMessagesNotSend = (TextView) findViewById(R.id.txtMessagesNotSend);
            txtMessagesSendFailed = (TextView) findViewById(R.id.txtMessagesSendFailed);
            // Counters are shown from the static values, so counts from before recreation are
            // kept.
            txtMessages.setText(String.valueOf(messages));
            txtMessagesSend.setText(String.valueOf(messages_send));
            txtMessagesNotSend.setText(String.valueOf(messages_not_send));
            txtMessagesSendFailed.setText(String.valueOf(messages_send_failed));
            btnLogout = (Button) findViewById(R.id.btnLogout);
            btnLogout1 = (ImageButton) findViewById(R.id.btnLogout1);
            btnStart = (Button) findViewById(R.id.btnStart);
            btnStop = (Button) findViewById(R.id.btnStop);

            /**注销的点击事件*/
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels the timer along with the service; unlike handler code 1, this path
                    // leaves the "login" preference unchanged.
                    stopService(messageService); //停止消息Service
                    countDownTimer.cancel();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class)); //跳到登入界面
                    finish();
                }
            });

            /**退出的点击事件*/
            btnLogout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the logout button.
                    stopService(messageService); //停止消息Service
                    countDownTimer.cancel();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class)); //跳到登入界面
                    finish();
                }
            });

            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.getSharedInstance().isConnectedInternet(MainActivity.this)) {// 无网络
                        MessageDialog.showMessageDialog(MainActivity.this, getString(R.string.msg_not_internet));
                        return;
                    }
                    // Reset at each start because onFinish stops the repeating countdown while
                    // this count is above zero.
                    messages_not_send=0;
                    txtMessagesNotSend.setText(String.valueOf(messages_not_send));

                    // Start and stop are disabled in turn, so only the action that makes sense now
                    // can be tapped.
                    btnStart.setClickable(false);
                    btnStart.setEnabled(false);
                    btnStart.setBackgroundResource(R.drawable.button_bg_gray);
                    btnStop.setClickable(true);
                    btnStop.setEnabled(true);
                    btnStop.setBackgroundResource(R.drawable.button_bg_red);

                    // The service and the countdown start together and are stopped together by the
                    // stop and logout buttons.
                    startService(messageService); //启动消息Service
                    countDownTimer.start();
                }
            });

            btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnStart.setClickable(true);
                    btnStart.setEnabled(true);
                    btnStart.setBackgroundResource(R.drawable.button_bg_green);
                    btnStop.setClickable(false);
                    btnStop.setEnabled(false);
                    btnStop.setBackgroundResource(R.drawable.button_bg_gray);

                    stopService(messageService); //停止消息Service
                    countDownTimer.cancel();
                    // Shows zero because the cancelled timer stops calling onTick.
                    txtTime.setText("0 Second");
                }
            });

            // Reads the millisecond value that LoginActivity writes at startup and on each spinner
            // change.
            time = Long.parseLong(PersistenceUtils.getSharedInstance().get("time", "")); //从设置里面取得间隔时间

            // Created only once, even across new instances, because the field is static.
            if(messageService == null){
                messageService = new Intent(this, MessageService.class);
            }

            countDownTime();
        }catch (Exception e) {
            MessageDialog.showMessageDialog(this, "MessageService: " + e.toString());
        }
    }
    /**
     * 显示倒计时时间
     */
    private void countDownTime(){
        // Cancels any timer left by an earlier instance, since the field is shared.
        if(countDownTimer != null) countDownTimer.cancel(); //停止上一个界面的倒计时
        // Built here but not started; the start button starts it, with ticks every 1000 ms.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms gives second 125 and minute 2; 125 % 60 = 5 is below 10, so
                // the text is "2:05 Minutes". Exactly 60 seconds is not above 60, so it shows "60
                // Seconds".
                String time = "";
                long second = millisUntilFinished/1000;
                long minute = 0;
                if(second > 60){
                    minute = second/60;
                }
                if(minute>0){
                    if(second%60 < 10){
                        time = minute+":0"+second%60+" Minutes";
                    }else{
                        time = minute+":"+second%60+" Minutes";
                    }
                }else{
                    // Values of 1 and 0 use the singular "Second".
                    if(second > 1){
                        time = second+" Seconds";
                    }else{
                        time = second+" Second";
                    }
                }
                txtTime.setText(time);
            }

            @Override
            public void onFinish() {
                // Messages still unsent stop the loop and show zero; otherwise the same timer
                // restarts for another interval.
                if(messages_not_send > 0){
                    txtTime.setText("0 Second");
                }else{
                    countDownTimer.start();
                }
            }
        };
    }

}
