/*
 * Opens a phone-number picker on creation. It then starts the account creation flow with spec
 * "phoneregwithnodata" and the picked number as the "phone" query parameter, and finishes with
 * that flow's result and data. A flag saved in the instance state keeps a recreated activity from
 * requesting the picker again. A picker failure, or a result other than RESULT_OK or 1001,
 * finishes without calling setResult.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

public class ProgressiveRegActivity extends BaseActivity {
    PhoneNumberProvider phoneSelector;
    boolean isPhoneSelectorShown;

    PhoneNumberProvider createPhoneSelector() {
        return new PhoneNumberProvider(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 2777 carries the picker's answer, whose credential id is read as the phone
        // number. 9004 carries the creation flow's result, which is passed back unchanged.
        if (requestCode == 2777) {
            if (resultCode == Activity.RESULT_OK || resultCode == 1001) {
                String phoneNumber = phoneSelector.extractCredentialId(requestCode, data);
                HashMap<String, String> queryParams = new HashMap<>();
                queryParams.put("phone", phoneNumber);
                startActivityForResult(new CreateAccountIntentBuilder()
                                .setSpecId("phoneregwithnodata")
                                .setCustomQueryParams(queryParams).buildIntent(this),
                        9004);
            } else {
                finish();
            }
        } else if (requestCode == 9004) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutAndViewIds.progressiveRegLayout);
        // Restores the flag so a configuration change does not launch a second picker.
        if (savedInstanceState != null) {
            isPhoneSelectorShown = savedInstanceState.getBoolean("saved_is_phone_selector_shown");
        }

        phoneSelector = createPhoneSelector();
        if (!isPhoneSelectorShown) {
            // The flag is set before the request, so a failed request is not retried; the failure
            // finishes the activity.
            isPhoneSelectorShown = true;
            try {
                phoneSelector.requestCredential();
            } catch (IntentSender.SendIntentException e) {
                finish();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("saved_is_phone_selector_shown", isPhoneSelectorShown);
        super.onSaveInstanceState(outState);
    }
}
