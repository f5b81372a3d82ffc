package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/**
 * Factory class used for creating intents launching TermsAndPrivacyActivity. When creating an
 * intent, you must supply the legal launch type, which is passed to the activity as an extra.
 * You can then pass the intent to startActivity(), which will result in the Terms and Privacy
 * Activity being launched.
 */
public class TermsAndPrivacyIntentFactory {
    /**
     * One Intent per factory. Every createIntent call sets up and returns this same object, so the
     * last context and type passed win.
     */
    private Intent intent;

    public TermsAndPrivacyIntentFactory() {
        intent = new Intent();
    }

    /**
     * @param context
     * @param type    the legal launch type passed to TermsAndPrivacyActivity
     * @return an intent that can be passed to startActivity() to launch TermsAndPrivacyActivity.
     */
    public Intent createIntent(Context context, int type) {
        intent.setClass(context, TermsAndPrivacyActivity.class);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyActivity.LegalLaunchType", type);
        return intent;
    }
}
