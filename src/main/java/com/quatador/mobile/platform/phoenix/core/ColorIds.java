/*
 * Holds four color resource identifiers as mutable static integer fields.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ColorIds {
	public static int colorId1=2131034120;
	public static int colorId2=2131034127;
	public static int colorId3=2131034128;
	public static int colorId4=2131034129;
}
