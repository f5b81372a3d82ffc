/*
 * Single-method interface returning an untyped delegate object.
 */
package app.logging;

public interface BuildType {
    Object getDelegate();
}
