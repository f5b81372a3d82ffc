/*
 * AutoCloseable whose default close does nothing; implementers add no code.
 */
package app.registry;

public interface NoOpScopeX extends AutoCloseable {
    @Override
    default void close() {

    }
}
