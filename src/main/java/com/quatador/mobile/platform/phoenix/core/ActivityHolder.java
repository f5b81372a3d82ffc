/*
 * Keeps only a weak reference to an Activity, so holding it does not keep the activity alive, and
 * starts auto sign-in with the activity as soon as one is attached.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

class ActivityHolder {
	private WeakReference<Activity> activityRef;

	void attachActivity(Activity activity) {
		setActivity(activity);
		AutoSignInManager.INSTANCE.startAutoSignIn(activityRef.get());
	}

	Activity getActivity() {
		return activityRef == null ? null : activityRef.get();
	}

	void setActivity(Activity activity) {
		this.activityRef = new WeakReference<>(activity);
	}
}
