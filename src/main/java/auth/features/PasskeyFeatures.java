package auth.features;

import q5.d_2;

public final class PasskeyFeatures {

    public static final d_2 userVerifyingAvailable = new d_2(
            "is_user_verifying_platform_authenticator_available", 1L);
    private static final d_2 userVerifyingAvailableForCredential = new d_2(
            "is_user_verifying_platform_authenticator_available_for_credential", 1L);
    private static final d_2 zeroPartySign = new d_2(
            "zero_party_api_sign", 1L);
    private static final d_2 zeroPartyRegister = new d_2(
            "zero_party_api_register", 1L);
    /**
     * Lists all four flags declared above; only userVerifyingAvailable is also reachable on its
     * own.
     */
    private static final d_2[] features = {
            userVerifyingAvailable,
            userVerifyingAvailableForCredential,
            zeroPartySign,
            zeroPartyRegister,
    };
}
