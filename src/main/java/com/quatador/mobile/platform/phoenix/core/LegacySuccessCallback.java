/*
 * Declares a deprecated callback that adds nothing to SuccessCallback itself.
 */
package com.quatador.mobile.platform.phoenix.core;

@Deprecated
public interface LegacySuccessCallback extends SuccessCallback {
}
