/*
 * Builds a new, unconfigured platform BiometricPrompt builder, which AppLockManager fills with a
 * title and description and then builds.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public final class BiometricPromptFactory {
    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
