/*
 * Routes activity lifecycle events into an ActivityHolder. Creation sets the held activity,
 * resumption attaches it, and destruction clears it. Other lifecycle events are ignored.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the activity holder pointed at the activity in front: each resumed activity is attached,
 * which also gives auto sign-in its chance to prompt.
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    interface Callback {
        void onAppForeground(android.content.Context context);
    }

    private final ActivityHolder holder;

    ActivityLifecycleListener(ActivityHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        holder.setActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        holder.attachActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check keeps a late destroy of an older activity from clearing a newer one:
        // after A is created and then B, destroying A leaves B held.
        if (holder.getActivity() == activity) {
            holder.setActivity(null);
        }
    }
}
