/*
 * Splash screen that takes all its behavior from BaseSplashActivity unchanged.
 */
package com.weltevio.bustracker.activities;

import common.framework.android.bus.app.core.lib.ui.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {
}
