package com.quatador.mobile.platform.phoenix.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that applies the theme and logs it to telemetry.
 * Screenshots are disabled unless the app is debuggable or installed from a trusted store.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views created later use it. A state value of 0
        // falls back to the default theme.
        int t = ProcessState.getStateValue();
        setTheme(t == 0 ? StyleResourceIds.defaultTheme : t);
        final String themeName = UiUtils.ThemeUtils.resolveThemeAttribute(this, AttrIds.themeName).string.toString();
        Telemetry.getInstance().logEvent(Telemetry.ThemeMapper.toPhoenixTheme(themeName), null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Checked on every start, before super.onStart. Screenshots stay allowed for debuggable
        // builds and trusted-store installs.
        if (!PhoenixUtils.AppSecurity.isDebuggable(getApplicationContext()) && !PhoenixUtils.AppSecurity.isInstalledFromTrustedStore(getApplicationContext())) {
            UiUtils.disableScreenshots(this);
        }
        super.onStart();
    }
}
