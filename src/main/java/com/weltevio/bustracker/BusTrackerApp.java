/*
 * Sets up app-wide services once at process start and keeps the app's resources in the language
 * stored in AppTheme settings. onCreate runs between PerformanceLogger.start and stop, so the
 * measured time covers all of startup. It gives LanguageUtil the context, starts analytics and
 * crash reporting, registers Crashlytics with Fabric and the icon modules with Iconify, applies
 * the stored language, opens RouteDatabase and initializes mobile ads. applyLanguage stores the
 * chosen Locale in appLocale, and onConfigurationChanged reapplies it after each configuration
 * change.
 */
package com.weltevio.bustracker;

import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.b.a.a.f;
import com.b.a.b.h;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.weltevio.bustracker.icons.AppIconSet;
import com.weltevio.bustracker.helper.Analytics;
import com.weltevio.bustracker.helper.AppUtils;
import com.weltevio.bustracker.helper.PerformanceLogger;
import com.weltevio.bustracker.util.AppTheme;
import com.weltevio.bustracker.util.LanguageUtil;
import com.weltevio.bustracker.util.RouteDatabase;
import com.yahoo.mobile.client.share.crashmanager.YCrashManager;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BusTrackerApp extends MultiDexApplication {

    /**
     * Stays null until applyLanguage switches to a language that differs from the current one;
     * while it is null, onConfigurationChanged leaves the system locale alone.
     */
    private Locale appLocale = null;

    @Override
    public void onCreate () {
        PerformanceLogger.start();
        super.onCreate () ;

        LanguageUtil.attachContext(this);
        initServices();

        Crashlytics crashlytics ;
        crashlytics = new Crashlytics () ;
        Fabric.with(this, crashlytics);

        Iconify
            .with(new AppIconSet())
            .with(new IoniconsModule())
            .with(new MaterialModule());

        applyLanguage();
        RouteDatabase.getInstance().open(this);
        MobileAds.initialize (getApplicationContext(), LanguageUtil.getAdsAppId());

        PerformanceLogger.stop();
    }

    private void initServices () {
        // Analytics.init must come first because initCrashReporting and initYCrashManager both
        // read Analytics.getFlurryKey.
        Analytics.init(this);
        h.a (new EmptyExtrasProvider());
        initCrashReporting();
        // An empty or null key throws a RuntimeException here, which aborts onCreate and stops the
        // app at startup.
        initYCrashManager(Analytics.getFlurryKey());
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appLocale != null) {
            Locale.setDefault(appLocale);
            // The change is applied to a copy, so the newConfig instance passed in is not
            // modified.
            Configuration config = new Configuration(newConfig);
            AppUtils.setLocale(config, appLocale);
            // Without this, a system configuration change such as rotation would bring back the
            // device language in place of the stored one.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            AppUtils.log ("Locale : %s", appLocale.getDisplayLanguage());
        }
    }

    public void applyLanguage () {

        Configuration config = getBaseContext().getResources().getConfiguration();
        AppTheme settings = new AppTheme(this);
        String appLanguage = settings.getLanguageCode() ;
        Locale currentLanguage = AppUtils.getLocale(config) ;

        // Nothing changes when no language is stored ("") or when the current language already
        // matches; for example, stored "de" with a current de_DE locale returns here and appLocale
        // stays null.
        if ("".equals(appLanguage) || currentLanguage.getLanguage().equals(appLanguage))
            return;

        // The Locale is built from the language code alone, so "pt" gives a locale with no region.
        appLocale = new Locale (appLanguage);
        Locale.setDefault(appLocale);
        AppUtils.setLocale(config, appLocale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }

    private void initCrashReporting () {

        // These three values start at the production settings and are passed, in this order, to
        // the chained calls on f below.
        com.b.a.a.c_2.b_2 env = com.b.a.a.c_2.b_2.PRODUCTION;
        com.b.a.a.c_2.f level = com.b.a.a.c_2.f.PRODUCTION;
        com.b.a.a.c_2.g logs = com.b.a.a.c_2.g.BASIC;

        if ("debug".equals("release")) {
            env = com.b.a.a.c_2.b_2.DEVELOPMENT;
            level = com.b.a.a.c_2.f.DEVELOPMENT;
            logs = com.b.a.a.c_2.g.VERBOSE;
        }

        f
            .a (this,
                Analytics.getFlurryKey(),
                Analytics.getStringRes(AppResources.Strings.space_id))
            .a (env)
            .a (level)
            .a (logs)
            .a (true)
            .a ();

        f.a (this, true);

    }

    private void initYCrashManager (String key) {

        if (TextUtils.isEmpty(key))
            throw new RuntimeException ("initial YCrashManager failed: flurry key is unknown.");

        YCrashManager.initialize(this, key, true);

    }

    private static class EmptyExtrasProvider implements com.b.a.b.f {

        @Override
        public Map<String, String> a () {
            // Each call returns a new empty map; an instance is registered through h.a in
            // initServices.
            return new HashMap<> ();
        }

    }

}
