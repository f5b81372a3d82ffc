/*
 * An empty public final class with no members, holding no state.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class PhoenixCoreHolder {
}
