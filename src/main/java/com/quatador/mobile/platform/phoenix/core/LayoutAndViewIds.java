package com.quatador.mobile.platform.phoenix.core;

/**
 * Integer ids kept in non-final static fields, so every read gets the current value.
 * SecurityActivity passes layoutIdV to setContentView, so that field must always name a layout.
 */
public final class LayoutAndViewIds {

    public static int layoutIdUpper = 0x7f0d014e;

    public static int layoutIdA = 0x7f0d001c;

    public static int layoutIdB = 0x7f0d001d;

    public static int layoutIdC = 0x7f0d001e;

    public static int layoutIdD = 0x7f0d002a;

    public static int layoutIdE = 0x7f0d0038;

    public static int layoutIdF = 0x7f0d009a;

    public static int layoutIdG = 0x7f0d009b;

    public static int layoutIdH = 0x7f0d009c;

    public static int layoutIdI = 0x7f0d009d;

    public static int layoutIdJ = 0x7f0d009e;

    public static int layoutIdK = 0x7f0d0106;

    public static int layoutIdL = 0x7f0d0107;

    public static int layoutIdM = 0x7f0d010d;

    public static int layoutIdN = 0x7f0d010e;

    public static int layoutIdO = 0x7f0d010f;

    public static int layoutIdP = 0x7f0d0110;

    public static int layoutIdQ = 0x7f0d0111;

    public static int layoutIdR = 0x7f0d0112;

    public static int layoutIdS = 0x7f0d0113;

    public static int layoutIdT = 0x7f0d0114;

    public static int layoutIdU = 0x7f0d0117;

    public static int layoutIdV = 0x7f0d0118;

    public static int layoutIdW = 0x7f0d011e;

    public static int layoutIdX = 0x7f0d011f;

    public static int layoutIdY = 0x7f0d0124;

    public static int layoutIdZ = 0x7f0d0144;

}
