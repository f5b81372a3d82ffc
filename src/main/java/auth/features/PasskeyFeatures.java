/*
 * Declares four named Google Play services Feature descriptors, each at version 1, for
 * user-verifying platform authenticator checks and for zero-party sign and register calls; only
 * the first is public, and all four are grouped in a private array.
 */
package auth.features;

import com.google.android.gms.common.Feature;

public final class PasskeyFeatures {

    public static final Feature userVerifyingAvailable = new Feature(
            "is_user_verifying_platform_authenticator_available", 1L);
    private static final Feature userVerifyingAvailableForCredential = new Feature(
            "is_user_verifying_platform_authenticator_available_for_credential", 1L);
    private static final Feature zeroPartySign = new Feature(
            "zero_party_api_sign", 1L);
    private static final Feature zeroPartyRegister = new Feature(
            "zero_party_api_register", 1L);
    private static final Feature[] features = {
            userVerifyingAvailable,
            userVerifyingAvailableForCredential,
            zeroPartySign,
            zeroPartyRegister,
    };
}
