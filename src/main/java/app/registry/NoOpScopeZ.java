/*
 * AutoCloseable whose default close is empty, so implementations may declare nothing.
 */
package app.registry;

public interface NoOpScopeZ extends AutoCloseable {
    @Override
    default void close() {

    }
}
