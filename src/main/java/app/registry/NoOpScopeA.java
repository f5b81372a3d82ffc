/*
 * AutoCloseable whose default close does nothing, so implementations need no body.
 */
package app.registry;

public interface NoOpScopeA  extends AutoCloseable {
    @Override
    default void close() {

    }
}
