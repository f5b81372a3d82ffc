/*
 * An immutable value holding an error code, its description and a flag marking it as an OAuth
 * error, all set once in the constructor.
 */
package com.quatador.mobile.platform.phoenix.core;

class AuthError {
    private final int errorCode;
    private final String errorDescription;
    private final boolean oAuthError;

    AuthError(int errorCode, String errorDescription, boolean oAuthError) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.oAuthError = oAuthError;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorDescription() {
        return errorDescription;
    }

    boolean isOAuthError() {
        return oAuthError;
    }
}
