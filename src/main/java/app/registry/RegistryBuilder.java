/*
 * One-method builder; RegistryFactoryImpl's builder returns Registry's root from build.
 */
package app.registry;

public interface RegistryBuilder {
    MarkerB build();
}
