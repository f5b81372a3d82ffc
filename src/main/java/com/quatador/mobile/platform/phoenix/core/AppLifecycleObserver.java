/*
 * Reacts to process-wide foreground and background changes once it is registered with
 * ProcessLifecycleOwner. On start it schedules a privacy consent refresh. On resume it checks the
 * authenticator, starts an SSO cache refresh, marks itself resumed, locks the app if needed and
 * starts an asynchronous advertising id fetch. On pause it marks the app backgrounded and clears
 * the resumed flag. Registration has to happen on the main thread, which
 * registerObserverOnMainThread arranges.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

class AppLifecycleObserver implements LifecycleObserver {

    private boolean resumed;
    private boolean fetchCompleted;
    SsoManager resumeHandler;
    PrivacyConsentRefresher startHandler;
    private Context context;

    AppLifecycleObserver(final Context context) {
        this.context = context;
        this.resumeHandler = new SsoManager();
        this.startHandler = new PrivacyConsentRefresher(context);
    }

    /**
     * An IndexOutOfBoundsException leads to exactly one retry, and a second one propagates. A
     * NoSuchFieldError is logged to telemetry and the observer stays unregistered.
     */
    private void registerLifecycleObserver() {
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (IndexOutOfBoundsException ex) {
            // force retry once
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (NoSuchFieldError ex) {
            // report the failure instead of crashing
            Telemetry.getInstance().logMessage("phnx_app_lifecycle_add_observer_failure",
                    ex.getLocalizedMessage());
        }
    }

    /**
     * Set by the fetch callback and never reset in this class, so it stays true across later
     * resumes.
     */
    private void markFetchCompleted() {
        fetchCompleted = true;
    }

    void runAsyncFetch() {
        AdvertisingIdChangeTask.CompletionCallback callback = this::markFetchCompleted;
        new AdvertisingIdChangeTask(callback).execute(context);
    }

    boolean isResumed() {
        return resumed;
    }

    boolean isFetchCompleted() {
        return this.fetchCompleted;
    }

    /**
     * Off the main thread, registration is posted to the main looper, so it has not happened yet
     * when this method returns.
     */
    void registerObserverOnMainThread() {
        // register the observer on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            registerLifecycleObserver();
        } else {
            new Handler(Looper.getMainLooper()).post(this::registerLifecycleObserver);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        AppLockManager.getInstance().markAppBackgrounded(context);
        resumed = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        AuthenticatorMonitor.checkAuthenticator(context);

        resumeHandler.startCacheRefresh(context);
        resumed = true;

        AppLockManager.getInstance().lockAppIfNeeded(context);
        runAsyncFetch();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        startHandler.scheduleRefresh(context);
    }
}
