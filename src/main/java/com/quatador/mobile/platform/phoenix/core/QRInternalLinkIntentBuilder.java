package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

public class QRInternalLinkIntentBuilder extends ComponentIntentBase {

    Intent intent = new Intent();

    /**
     * Build an intent to launch {@code QRInternalLinkActivity}
     *
     * @param context Application context
     *
     * @return an intent to launch {@code QRInternalLinkActivity}
     * @throws PhoenixException if the QR module is missing
     */
    public Intent buildIntent(final Context context) {
        // The activity is resolved by name at run time, and a missing QR module surfaces as
        // PhoenixException. The same intent field is returned on every call.
        try {
            return setClassByName(context, intent, "com.quatador.mobile.platform.phoenix.core.QRInternalLinkActivity");
        } catch (ClassNotFoundException ex) {
            throw new PhoenixException(PhoenixException.ExceptionType.QR_CORE_MODULE_MISSING, PhoenixException.ReadMeSection.QR_MODULE_SECTION);
        }
    }
}
