/*
 * Runs at most one Timer at a time, which fires a SendMessageTask wired to MainActivity's handler
 * immediately and then every MainActivity.time ms; onDestroy cancels and drops it, so the next
 * start command builds a fresh one.
 */
package com.drarirex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarirex.MainActivity;

import java.util.Timer;

/**
 * 消息Service: runs SendMessageTask every MainActivity.time ms until it is stopped
 */
public class MessageService extends Service {

    private Timer timer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command keeps the running timer, so an interval changed meanwhile
        // applies only after a destroy and restart.
        if (timer == null) {
            SendMessageTask task = new SendMessageTask();
            task.handler = MainActivity.handler; //更新主界面
            timer = new Timer();
            timer.schedule(task, 0, MainActivity.time);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel(); //停止定时
            timer = null;
        }
        super.onDestroy();
    }
}
