/*
 * getInstance hands out the shared factory; create builds with whatever builderFor returns for a
 * class name.
 */
package app.registry;

/**
 * Factory of factories
 */
public interface RegistryFactory {
    static RegistryFactory getInstance() {
        return RegistryFactoryImpl.getInstance6();
    }

    default MarkerB create(String className) {
        return builderFor(className).build();
    }

    RegistryBuilder builderFor(String className);
}
