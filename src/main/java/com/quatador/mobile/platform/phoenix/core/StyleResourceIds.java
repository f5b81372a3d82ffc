package com.quatador.mobile.platform.phoenix.core;

/**
 * Holds two integer ids in non-final static fields.
 */
public final class StyleResourceIds {

    public static int styleResourceIdA = 0x7f140353;

    public static int styleResourceIdB = 0x7f140357;

}
