/*
 * Declares an empty public final class holding no fields or methods.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class ErrorConstants {}
