/*
 * Empty interface; Registry implements it and RegistryBuilder.build returns it.
 */
package app.registry;

public interface MarkerB {
}
