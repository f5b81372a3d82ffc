package com.quatador.mobile.platform.phoenix.core;

/**
 * Integer resource identifiers; each value must match the resource it names.
 */
public final class ResourceIds {
    public static int resourceIdA = 2131427404;
    public static int resourceIdB = 2131427409;
    public static int resourceIdC = 2131427410;
}
