package app.logging;

/**
 * A task or callback that wraps another; timing reports name the wrapped one.
 */
public interface DelegatingWrapper {
    Object getDelegate();
}
