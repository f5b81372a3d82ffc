/*
 * This is what a state sees: the service registry and a way to move to the next state.
 */
package statemachine;

public interface StateContext {
    ConfigFactory getServices();

    void transitionTo(Class<? extends State> state, Object input);
}
