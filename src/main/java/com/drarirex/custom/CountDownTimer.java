package com.drarirex.custom;

/**
 * 倒计时: android.os.CountDownTimer, whose start() may also be called from
 * SendMessageTask's timer thread (it only posts to the handler of the creating thread)
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    /**
     * Both values are in milliseconds; onTick runs every countDownInterval until onFinish.
     */
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
