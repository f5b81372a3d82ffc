/*
 * Starts the app: start and end timing marks around the base setup go to StartupTracer,
 * SplashActivity is registered as the launch screen, debug is turned off and the app is forced to
 * light mode.
 */
package com.weltevio.bustracker;

import android.os.Process;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatDelegate;

import lib.common.core.bus.client.android.app.ui.launch.LaunchConfig;
import lib.common.core.perf.startup.StartupTracer;

import com.weltevio.bustracker.activities.SplashActivity;

public class BusTrackerApplication extends BaseApplication {
    @Override
    protected String getAppName() {
        return "BusTrackerTaipei";
    }

    @Override
    public void onCreate() {
        // Both clocks are read before super.onCreate so the start mark comes first; the end mark
        // is taken before the debug and night-mode calls, which fall outside the traced span.
        long startRealTime = SystemClock.elapsedRealtime();
        long startCpuTime = Process.getElapsedCpuTime();
        StartupTracer.onAppCreateStart(this, startRealTime, startCpuTime);
        super.onCreate();
        LaunchConfig.getInstance(getApplicationContext()).setLaunchActivity(SplashActivity.class);
        long launchRealTime = SystemClock.elapsedRealtime();
        StartupTracer.onAppCreateEnd(launchRealTime);
        setDebugEnabled(false);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
