/*
 * Fetches the terms-of-service or privacy link for a user and opens it in a Custom Tab, then
 * finishes once the user comes back. On a fresh start onCreate calls loadLegalLink, whose
 * LegalLinksTask either hands back links, which are opened on the UI thread, or an error code that
 * handleLinkError maps to a dialog and a telemetry event. The isLaunched flag is set just before
 * the tab starts and is kept across recreation, so onResume closes the activity on return. Every
 * finish logs an end event.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.HashMap;
import java.util.Map;

import instantapps.InstantAppUtils;

public class TermsAndPrivacyActivity extends BaseActivity {
    /**
     * True from the moment the tab intent is ready to start; onSaveInstanceState stores it under
     * "saved_is_launched" and onCreate restores it.
     */
    boolean isLaunched = false;

    private void showError(final String message) {
        DialogHelper.showMessageDialog(TermsAndPrivacyActivity.this, message, true);
    }

    void loadLegalLink() {
        // Type 100, which is also the default when the extra is missing, selects terms; any other
        // value, for example 101, selects the privacy start event and the privacy URL.
        final int launchType = getIntent().getIntExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType", 100);
        String nameOrEmail = getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.UserName");
        String startEvent = (launchType == 100) ? "phnx_legal_terms_start" : "phnx_legal_privacy_start";
        Telemetry.getInstance().logEvent(startEvent, null);
        LegalLinksTask.LegalLinksCallback callback = new LegalLinksTask.LegalLinksCallback() {
            @Override
            public void onSuccess(LegalLinks legalLinks) {
                // Opening the link shows dialogs and starts an activity, so the delivery is posted
                // to the UI thread.
                runOnUiThread( () -> {
                    deliverLink(launchType, legalLinks);
                });
            }

            private void deliverLink(int launchType, LegalLinks legalLinks) {
                if (launchType == 100) {
                    openLegalLink(legalLinks.getUtosUrl());
                } else {
                    openLegalLink(legalLinks.getPrivacyUrl());
                }
            }

            @Override
            public void onError(int errCode) {
                // Unlike onSuccess, this does not switch threads; handleLinkError posts only the
                // dialog to the UI thread.
                handleLinkError(errCode);
            }
        };
        new LegalLinksTask(callback).execute(TermsAndPrivacyActivity.this, nameOrEmail);
    }

    void handleLinkError(int errCode) {
        Map<String, Object> error = new HashMap<>();
        final String msg;
        // Task codes are remapped for telemetry: 1 becomes 2, 2 becomes 3, and any other code
        // becomes 1.
        if (errCode == 1) {
            msg = getString(StringResourceIds.errorNoNetwork);
            error.put("error_code", 2);
            error.put("p_e_msg", "No Network");
        } else if (errCode == 2) {
            msg = getString(StringResourceIds.errorGeneral);
            error.put("error_code", 3);
            error.put("p_e_msg", "Unable to parse server response to get final link");
        } else {
            msg = getString(StringResourceIds.errorGeneral);
            error.put("error_code", 1);
            error.put("p_e_msg", "Something went wrong");
        }
        Telemetry.getInstance().logEvent("phnx_legal_link_retrieval_failure", error);
        runOnUiThread( () -> {
            showError(msg);
        });
    }

    void openLegalLink(String url) {
        // A URL that does not match the platform web-URL pattern opens no tab; the user sees a
        // general error and code 6 is logged.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            DialogHelper.showMessageDialog(TermsAndPrivacyActivity.this, getString(StringResourceIds.errorGeneral), true);
            Map<String, Object> error = new HashMap<>();
            error.put("error_code", 6);
            error.put("p_e_msg", "We received an invalid url for the tos or privacy link");
            Telemetry.getInstance().logEvent("phnx_legal_link_retrieval_failure", error);
        } else {
            Telemetry.getInstance().logEvent("phnx_legal_link_retrieval_success", null);
            Uri uri = Uri.parse(url);
            TypedValue typedValue = new TypedValue();
            // The toolbar color comes from the current theme attribute, with references resolved,
            // so typedValue.data holds the final color.
            getTheme().resolveAttribute(AttrIds.customTabsColor, typedValue, true);
            int color = typedValue.data;

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(color)
                    .build();
            // We set isLaunched to true so that when we navigate back to this activity we can finish it
            isLaunched = true;

            // The Custom Tabs provider package is pinned only when not running as an instant app.
            String packageNameToUse = UiUtils.CustomTabsUtils.findCustomTabsPackage(TermsAndPrivacyActivity.this, url);
            final Intent intent = customTabsIntent.intent;
            if (!InstantAppUtils.isInstantApp(TermsAndPrivacyActivity.this)) {
                intent.setPackage(packageNameToUse);
            }
            intent.setData(uri);
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
            // NO_HISTORY keeps the tab off the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                startActivity(intent);
            } catch (IllegalArgumentException | ActivityNotFoundException e) {
                Log.e("TermsAndPrivacyActivity", "Exception because there are no browser on the device" + e);
                Toast.makeText(TermsAndPrivacyActivity.this, getString(StringResourceIds.errorNoBrowser), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // Logged on each finish path, both the normal return from the tab and the no-browser
        // failure.
        Telemetry.getInstance().logEvent("phnx_legal_end", null);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityTermsAndPrivacy);
        // On recreation the link is not fetched again; only the flag is restored, so onResume can
        // still finish the activity.
        if (savedInstanceState != null) {
            isLaunched = savedInstanceState.getBoolean("saved_is_launched");
        } else {
            loadLegalLink();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLaunched) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("saved_is_launched", isLaunched);
        super.onSaveInstanceState(outState);
    }
}
