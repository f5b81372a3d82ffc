/*
 * Gathers advertising identifiers on the actor. requestAdvertisingInfo queues fetchAdvertisingInfo
 * with runAsync and passes its three fields to the callback with status 0. fetchAdvertisingInfo
 * reads the Google Play advertising ID and limit flag through AdvertisingIdClient when Play
 * Services reports SUCCESS. On devices whose manufacturer matches the tested string, it also reads
 * an ID and a limit flag from Settings.Secure. Every failure is swallowed and becomes an empty ID
 * or a null flag.
 */
package ads.cookie;

import app.bus.dialog.ActionItem;
import api.AdvertisingInfoCallback;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import util.CookieUtil;

/**
 * A wrapper to encapsulate Google Play calls. Does all async code itself, no caller
 * side thread boilerplate to deal with.
 */
public class GooglePlayWrapper extends com.yahoo.actorkit.a_2 {
    private Context appContext;

    public GooglePlayWrapper(com.yahoo.actorkit.d_2 actorFactory, Context context) {
        super("GooglePlayWrapper actor", actorFactory);

        this.appContext = context.getApplicationContext();
    }

    private ActionItem fetchAdvertisingInfo() {
        String gAdId = "";
        String amadId = "";

        // gLimitTracking starts as false, not null, so when Play Services is unavailable a
        // non-matching device reports false. It becomes null only when info is missing or a step
        // throws.
        Boolean gLimitTracking = false;
        Boolean amadLimitTracking = null;

        ActionItem result = new ActionItem("", "", null);
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.appContext) ==
                    ConnectionResult.SUCCESS) {
                AdvertisingIdClient.Info info = null;
                try {
                    Logger.debug("BCookieProvider", "Try to refresh google play advertiser id");
                    // getAdvertisingIdInfo blocks while it queries Play Services and throws if
                    // called on the main thread. Any exception leaves info null, which in turn
                    // nulls the flag.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(this.appContext);
                } catch (Exception e) {
                    Logger.error("BCookieProvider",
                                 "GP refresh encountered exception : " + e.toString());
                }

                if (info != null) {
                    try {
                        gAdId = info.getId();
                    } catch (Throwable e) {
                        Logger.error("BCookieProvider", "Advertiser id retrieval encountered exception : " + e
                                .toString());
                    }
                    try {
                        gLimitTracking = info.isLimitAdTrackingEnabled();
                    } catch (Throwable e) {
                        Logger.error("BCookieProvider", "Limit ad tracking retrieval encountered exception : " + e
                                .toString());
                        gLimitTracking = null;
                    }
                } else {
                    gLimitTracking = null;
                }
            }
        } catch (Throwable e) {
            gAdId = "";
            gLimitTracking = null;
        }

        // Turns whatever CookieUtil.isEmpty treats as empty into an empty string, so the callback
        // receives "" rather than that value.
        if (CookieUtil.isEmpty(gAdId)) {
            gAdId = "";
        }

        // Settings.Secure is read only when Build.MANUFACTURER equals the tested string, ignoring
        // case. A missing limit setting makes getInt throw, which gives null; a missing ID is
        // caught by the isEmpty check below.
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER) && appContext.getContentResolver() != null) {
            try {
                amadId =
                        Settings.Secure.getString(appContext.getContentResolver(),
                                                  "advertising_id");
            } catch (Throwable e) {
            }
            try {
                // Any non-zero stored value counts as limited, so 1 gives true and 0 gives false.
                amadLimitTracking =
                        Settings.Secure.getInt(appContext.getContentResolver(), "limit_ad_tracking")
                                != 0;
            } catch (Throwable e) {
                amadLimitTracking = null;
            }
        } else {
            // Off Amazon devices the Google Play limit ad tracking flag is reported.
            amadLimitTracking = gLimitTracking;
        }

        if (CookieUtil.isEmpty(amadId)) {
            amadId = "";
        }

        // Example: with Play Services available, a non-matching manufacturer, and info reporting
        // ID x with limit true, the result is advertiserId x, amazonAdvertiserId empty and
        // limitAdTracking true.
        result.advertiserId = gAdId;
        result.amazonAdvertiserId = amadId;
        result.limitAdTracking = amadLimitTracking;

        return result;
    }

    protected void requestAdvertisingInfo(final AdvertisingInfoCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // With a null callback, nothing is fetched at all.
                if (callback != null) {
                    ActionItem action = fetchAdvertisingInfo();
                    callback.onAdvertisingInfo(0, action.advertiserId, action.amazonAdvertiserId,
                                               action.limitAdTracking);
                }
            }
        });
    }
}
