/*
 * Singleton factory: getInstance6 returns the one private instance, and every builder request gets
 * the same stateless builder, whose build yields Registry's root.
 */
package app.registry;

@SuppressWarnings("ALL")
class RegistryFactoryImpl implements RegistryFactory {
    private static final RegistryFactoryImpl INSTANCE = new RegistryFactoryImpl();
    private static final RegistryBuilder builderImpl = new RegistryFactoryImpl.BuilderImpl();

    static RegistryFactory getInstance6(){
        return INSTANCE;
    }

    private RegistryFactoryImpl() {
        super();
    }

    @Override
    public RegistryBuilder builderFor(String className) {
        // className is ignored; every name gets the same shared builder.
        return builderImpl;
    }

    private static class BuilderImpl implements RegistryBuilder {
        @Override
        public MarkerB build() {
            return Registry.getRoot();
        }
    }
}
