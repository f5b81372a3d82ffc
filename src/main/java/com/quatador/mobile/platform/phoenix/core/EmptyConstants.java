/*
 * Declares an empty final class with no fields, methods or constants.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class EmptyConstants {
}
