/*
 * Holds one hard-coded resource id in a public static field that can be reassigned.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class MiscResourceIds {

    public static int miscResourceId = 0x7f0f0004;

}
