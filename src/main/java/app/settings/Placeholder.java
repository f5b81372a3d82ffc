/*
 * Declares an empty final class with no fields or methods.
 */
package app.settings;

public final class Placeholder {
}
