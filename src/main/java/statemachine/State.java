package statemachine;

/**
 * One state of the fetch state machine; it handles its input and moves the context on.
 */
public interface State {
    Object handle(Object input, StateContext context);
}
