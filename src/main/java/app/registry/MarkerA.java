/*
 * Empty interface with no methods; implementing it only adds a type.
 */
package app.registry;

public interface MarkerA {
}
