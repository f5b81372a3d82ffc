/*
 * Full-screen arrival alarm that can appear over the lock screen. onCreate wakes the screen,
 * disables the keyguard when the device is locked, fills the views from the launching intent's
 * "stop", "title" and "message" extras, starts a Notifier and schedules it to stop after the
 * configured alarm duration. onAttachedToWindow adds the wake and lock-screen window flags that
 * releaseWindowAndWakeLock later clears. Full teardown runs in onPause when the activity is
 * finishing, otherwise in onDestroy.
 */
package com.weltevio.bustracker.activities;

import kotlin.Unit;

import app.resources2.LayoutIds;
import resources.StyleIds;
import app.resources2.ViewIds;

import kotlin.jvm.functions.Function1;

import app.misc.Notifier;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.settings.SettingsHelper;

import app.util3.AnalyticsEventsKt;

import app.analytics2.Screen;
import app.analytics2.ScreenView;
import app.analytics2.SpaceId;

import app.model.Stop;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 鬧鈴到站提醒
 */
public class AlarmActivity extends FragmentActivity {

    /**
     * Acquired in onCreate with a 3-second timeout, so it may already have been released
     * automatically by the time teardown checks it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Non-null only when onCreate found the device locked and disabled the keyguard; stopAlarm
     * re-enables it through this handle.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    private Notifier reminder;

    /**
     * Clears window flags and the wake lock, stops the notifier, then restores the keyguard.
     * onPause and onDestroy test isFinishing in opposite ways, so for one instance only one of
     * them calls this.
     */
    private void stopAlarm() {
        releaseWindowAndWakeLock();

        //
        // 停止提醒器
        //
        this.reminder.stop();

        if (this.keyguardLock != null) {
            this.keyguardLock.reenableKeyguard();
        }
    }

    private void releaseWindowAndWakeLock() {
        // Posted to the UI thread because window flags must be changed there; this method is also
        // called from the delayed timeout task.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //
                // 螢幕常亮、鎖定畫面顯示與外部觸控旗標
                //
                Window window = getWindow();

                // Must match the set that onAttachedToWindow adds, or the missing flags would
                // outlive the alarm.
                int flags =
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

                //
                // 清除旗標
                //
                window.clearFlags(flags);

                //
                // Release any leftover wake lock
                //
                if (wakeLock != null && wakeLock.isHeld()) {
                    // The isHeld check covers the timed acquire having already expired; releasing
                    // a wake lock that is not held throws.
                    wakeLock.release();
                }
            }
        });

    }

    /**
     * Flags are added once the window exists; FLAG_WATCH_OUTSIDE_TOUCH is what delivers the
     * ACTION_OUTSIDE events that onTouchEvent filters.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        //
        // 螢幕常亮、鎖定畫面顯示與外部觸控旗標
        //
        Window window = getWindow();

        int flags =
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        window.addFlags(flags);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reported before any of the wake, keyguard or view setup below.
        AnalyticsEventsKt.sendScreenView(Screen.ArrivalReminder, new Function1<ScreenView, Unit>() {
            @Override
            public Unit invoke(ScreenView screenView) {
                screenView.setSpaceId(SpaceId.ArrivalReminderView);
                return Unit.INSTANCE;
            }
        });

        //
        // 螢幕喚醒，如果目前狀態鎖定，就解除鎖定
        //
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);

        if (pm != null) {
            int flags =
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP;

            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the dim lock
            // then keeps it on.
            this.wakeLock = pm.newWakeLock(flags, this.getPackageName());
            // The timeout lets the lock lapse after 3000 ms even if stopAlarm never runs.
            this.wakeLock.acquire(3000);
        }

        KeyguardManager km = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);

        if (km != null && km.inKeyguardRestrictedInputMode()) {
            //
            // Disable the keyguard
            //
            this.keyguardLock = km.newKeyguardLock("com.weltevio.bustracker.AlarmActivity");
            this.keyguardLock.disableKeyguard();

            // Set before super.onCreate so the theme applies to the content view inflated below;
            // it changes only when the device was locked.
            this.setTheme(StyleIds.AppTheme_NoActionBar);
        }

        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.alarm);

        Intent intent = this.getIntent();

        // Any extra may be absent: the station name is filled only for a non-null stop, while a
        // null title or message just leaves that text empty.
        Stop stop = intent.getParcelableExtra("stop");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        TextView titleView = this.findViewById(ViewIds.app_header_title);
        titleView.setText(title);

        TextView messageView = this.findViewById(ViewIds.alarm_message);
        messageView.setText(message);

        if (stop != null) {
            TextView stationName = this.findViewById(ViewIds.station_name);
            stationName.setText(stop.getStopName());
        }

        // Shows when the alarm fired, in 24-hour form such as 14:05:09.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        TextView notifyTimeView = this.findViewById(ViewIds.notify_time);
        notifyTimeView.setText(timeFormat.format(new Date()));

        //
        // 啟動提醒器
        //
        this.reminder = new Notifier();
        // Started only after all views are filled; it is stopped by the timeout task below or by
        // stopAlarm.
        this.reminder.start();

        //
        // 設定最大時間，在此之後鬧鐘會關閉
        //
        SettingsHelper settings = new SettingsHelper(this);
        SettingsHelper.AlarmDuration duration = settings.getAlarmDuration2();

        // Created on the main thread, so the delayed task also runs there.
        Handler mHandler = new Handler();

        // The timeout ends the notifier and the wake state but leaves the activity open until the
        // user taps OK or leaves it.
        Runnable mTask = new Runnable() {
            @Override
            public void run() {
                releaseWindowAndWakeLock();

                //
                // 停止提醒器
                //
                reminder.stop();
            }
        };

        // For example, a duration whose getMillis is 60000 stops the notifier one minute after
        // creation.
        mHandler.postDelayed(mTask, duration.getMillis());

        View btnOK = this.findViewById(ViewIds.btn_ok);
        // finish makes onPause see isFinishing and call stopAlarm.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        //
        // On finishing + dismiss stops alarm
        //
        if (this.isFinishing()) {
            this.stopAlarm();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //
        // Destroyed without finishing, as on rotation: onPause left the alarm running, so it stops
        // here and the new instance starts its own in onCreate.
        //
        if (!this.isFinishing()) {
            this.stopAlarm();
        }
    }

    @Override
    protected void onUserLeaveHint(){
        //
        // 當使用者按下HOME時，結束自己
        //
        super.onUserLeaveHint();
        // Finishing here means the alarm is stopped in onPause rather than continuing after the
        // user leaves the screen.
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //
        // 防止所有 outside 事件傳遞給下層
        //
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            // ACTION_OUTSIDE arrives only because of FLAG_WATCH_OUTSIDE_TOUCH; every other event
            // gets the default handling.
            return false;
        }
        return super.onTouchEvent(event);
    }

}
