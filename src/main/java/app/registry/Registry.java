/*
 * Builds one fixed tree of placeholder objects. Each nested class implements a package interface
 * without adding behavior and holds its children in private static final fields. Creating an
 * instance of a nested class initializes that class, so loading Registry constructs the whole tree
 * once. The scope objects are anonymous subclasses of the NoOpScope interfaces, whose close does
 * nothing. From outside, only the root is reachable, through getRoot.
 */
package app.registry;

class Registry implements MarkerB {
    /**
     * Private, so rootRegistry is the single instance.
     */
    private Registry() {
        super();
    }

    private static final MarkerB rootRegistry = new Registry();
    private static final Logger2 emptyHandle = new Registry.EmptyHandle();
    private static final Accessor accessorLookup = new AccessorImpl();
    private static final AnalyticsInitializer emptyEntry = new EmptyRegistry();
    private static final Lookup keyLookup = new LookupImpl();
    private static final Query queryLookup = new QueryImpl();
    private static final NoOpScopeA emptyScope = new NoOpScopeA() {
    };
    private static final Provider providerLookup = new ProviderImpl();

    /**
     * Returns the same root object on every call; RegistryFactoryImpl's builder hands it out.
     */
    static MarkerB getRoot() {
        return rootRegistry;
    }

    private static class AccessorImpl implements Accessor {
        private static final AccessorEntry accessorEntry = new EmptyEntryImpl();
        private static final Handle accessorHandle = new HandleImpl();
    }

    private static class EmptyEntryImpl implements AccessorEntry {
    }

    private static class EmptyHandle implements Logger2 {
    }

    private static class QueryImpl implements Query {
        private static final QueryEntry queryEntry = new ScopeImpl();
        /**
         * The empty anonymous subclasses add no members; each field still gets its own class.
         */
        private static final QueryAccessor queryAccessor = new EmptyScope() {
        };
        private static final NoOpScopeB queryScope = new NoOpScopeB() {
        };
    }

    private static class ScopeImpl implements QueryEntry {
        private static final ScopeEntry scopeEntry = new EmptyScopeEntry() {
        };
        private static final NoOpScopeX scopeHandle = new NoOpScopeX() {
        };
    }

    private static class EmptyKeyLookup implements KeyLookup {
    }

    private static class HandleImpl implements Handle {
        private static final MarkerA handleEntry = new EmptyHandleEntry();
    }

    private static class EmptyHandleEntry implements MarkerA {
    }

    private static class LookupImpl implements Lookup {
        private static final KeyLookup keyAccessor = new EmptyKeyLookup();
        private static final NoOpScopeY keyScope = new NoOpScopeY() {
        };
        private static final Component keyEntry = new ComponentImpl();
    }

    private static class ComponentImpl implements Component {
        private static final ComponentEntry componentEntry = new EmptyComponent();
        private static final NoOpScopeU componentScope = new NoOpScopeU() {
        };
    }

    private static class EmptyComponent implements ComponentEntry {
    }

    /**
     * EmptyAccessor and EmptyLookup implement no interface; they are plain leaf objects in the
     * tree.
     */
    private static class EmptyAccessor {
    }

    private static class ProviderImpl implements Provider {
        private static final ProviderEntry providerEntry = new EntryImpl();
        private static final NoOpScopeV providerScope = new NoOpScopeV() {
        };
        private static final EmptyAccessor providerHandle = new EmptyAccessor();
    }

    private static class EntryImpl implements ProviderEntry {
        private static final EmptyLookup entryLookup = new EmptyLookup();
        private static final NoOpScopeZ entryScope = new NoOpScopeZ() {
        };
    }

    private static class EmptyScope implements QueryAccessor {
    }

    private static class EmptyScopeEntry implements ScopeEntry {
    }

    private static class EmptyLookup {
    }

    private static class EmptyRegistry implements AnalyticsInitializer {
    }
}
