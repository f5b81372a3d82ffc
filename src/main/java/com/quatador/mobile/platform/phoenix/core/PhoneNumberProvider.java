package com.quatador.mobile.platform.phoenix.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

import q5.b_2;

/**
 * Utility class to show phone number chooser interface and return the selection result back to caller.
 */

public class PhoneNumberProvider implements GoogleApiClient.OnConnectionFailedListener {

    private PendingIntent hintIntent;
    private FragmentActivity host;

    /**
     * The API client is auto-managed by the host activity, so its connection follows the host's
     * lifecycle and failures arrive at onConnectionFailed. The hint PendingIntent is created once,
     * here.
     */
    PhoneNumberProvider(final FragmentActivity host) {
        this.host = host;
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(host).enableAutoManage(host, this)
                .addApi(h5.a_2.b)
                .build();

        HintRequest hintRequest = new HintRequest.Builder()
                .b(true)
                .build();
        hintIntent = h5.a_2.e.a(mGoogleApiClient, hintRequest);
    }


    void logConnectionFailure(final b_2 paramConnectionResult) {
        PhoenixUtils.Logger2.debug("PhoneNumberProvider", "onConnectionFailed:" + paramConnectionResult);
    }

    /**
     * Never returns null. It returns "" when data is null, the request code is not 2777, or the
     * extra is not a Credential.
     */
    String extractCredentialId(final int requestCode, final Intent data) {
        String msisdn = "";
        if (null != data && requestCode == 2777) {
            Parcelable credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            if (credential instanceof Credential) {
                msisdn = ((Credential) credential).h();
            }
        }
        return msisdn;
    }

    /**
     * Request code 2777 must match the one checked in extractCredentialId. The result arrives in
     * the host's onActivityResult.
     */
    void requestCredential() throws IntentSender.SendIntentException {
        host.startIntentSenderForResult(hintIntent.getIntentSender(), 2777, null, 0, 0, 0);
    }

    /* Helper interface for GoogleApi */
    @Override
    public void onConnectionFailed(final b_2 paramConnectionResult) {
        logConnectionFailure(paramConnectionResult);
    }
}
