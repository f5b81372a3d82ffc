/*
 * Reads claims from the payload that AuthUtils.JwtParser.decodeJwtPayload returns for an ID token
 * string, and copies selected ones into fields read by getters. parse builds an instance and fills
 * it in one pass, so callers get a populated object or the JSONException propagates. Missing
 * claims become empty strings, zero, false or null, depending on the lookup used for each.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

class IdTokenClaims {

    /**
     * These defaults last only until parseClaims, which overwrites every field but profileImage;
     * for example, optLong turns a missing exp into 0, not -1.
     */
    private String issuer = null;
    private String subject = null;
    private String audience = null;
    private long expiration = -1;
    private long issuedAt = -1;
    private String nonce = null;
    private String atHash = null;
    private String name = null;
    private String email = null;
    private String givenName = null;
    private String familyName = null;
    private String alias = null;
    private String brand = null;
    private String elsid = null;
    private String esid = null;
    private String profileImage = null;
    private String yid = null;
    private String reg = null;
    private String dsHash = null;
    private String attestationNonce = null;
    private String nickname = null;
    private String iaf = null;

    private boolean verifyPhone;

    /**
     * Holds the whole decoded payload, so claims without a field stay reachable from the package.
     */
    JSONObject claims;

    static IdTokenClaims parse(final String idToken) throws JSONException {
        IdTokenClaims claims = new IdTokenClaims();
        claims.parseClaims(idToken);
        return claims;
    }

    private void parseClaims(final String idToken) throws JSONException {
        claims = AuthUtils.JwtParser.decodeJwtPayload(idToken);
        // optString without a fallback returns an empty string for an absent claim, while the
        // lookups below that pass null keep null.
        this.issuer = this.claims.optString("iss");
        this.subject = this.claims.optString("sub");
        this.audience = this.claims.optString("aud");
        // optLong yields 0 when exp or iat is absent.
        this.expiration = this.claims.optLong("exp");
        this.issuedAt = this.claims.optLong("iat"); // optional
        this.nonce = this.claims.optString("nonce", null); // optional
        this.atHash = this.claims.optString("at_hash", null); // optional
        this.name = this.claims.optString("name");
        this.givenName = this.claims.optString("given_name");
        this.familyName = this.claims.optString("family_name");
        this.email = this.claims.optString("email");
        // alias is the only required claim: getString throws JSONException when it is absent, so
        // parse fails for the whole token.
        this.alias = this.claims.getString("alias");
        this.brand = this.claims.optString("brand");
        this.elsid = this.claims.optString("elsid", null); // optional
        this.esid = this.claims.optString("esid", null); // optional
        this.yid = this.claims.optString("yid", null); // optional
        // profileImage stays null without profile_images, and becomes an empty string when that
        // object lacks image192.
        final JSONObject profileImages = this.claims.optJSONObject("profile_images");
        if (profileImages != null) {
            this.profileImage = profileImages.optString("image192");
        }
        this.reg = this.claims.optString("reg"); // optional
        this.dsHash = this.claims.optString("ds_hash"); // optional
        this.attestationNonce = this.claims.optString("attestation_nonce"); // optional
        // verify_phone reads as false when absent.
        this.verifyPhone = this.claims.optBoolean("verify_phone");
        this.nickname = this.claims.optString("nickname");
        this.iaf = this.claims.optString("urn:x-vz:oidc:claim:iaf");
    }

    String getAlias() {
        return this.alias;
    }

    String getBrand() {
        return this.brand;
    }

    String getEsid() {
        return this.esid;
    }

    String getElsid() {
        return this.elsid;
    }

    String getEmail() {
        return this.email;
    }

    String getFamilyName() {
        return this.familyName;
    }

    String getGivenName() {
        return this.givenName;
    }

    String getProfileImage() {
        return this.profileImage;
    }

    String getIaf() { return this.iaf; }

    String getIssuer() {
        return this.issuer;
    }

    String getName() {
        return this.name;
    }

    String getNickname() {
        return this.nickname;
    }

    String getNonce() { return this.nonce; }

    String getReg() { return this.reg; }

    String getSubject() {
        return this.subject;
    }

    String getYid() {
        return this.yid;
    }

    boolean isVerifyPhone() {
        return verifyPhone;
    }
}
