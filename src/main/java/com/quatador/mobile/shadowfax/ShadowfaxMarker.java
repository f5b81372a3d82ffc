/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.quatador.mobile.shadowfax;

public final class ShadowfaxMarker { }
