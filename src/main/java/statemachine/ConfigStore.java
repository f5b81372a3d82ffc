package statemachine;

import java.util.HashMap;
import java.util.Map;

import app.logging.AppLogger;

/**
 * Runs the states: each state instance is made once and kept, so a state may carry its own
 * count across transitions. A transition runs the state at once on the calling thread.
 */
public class ConfigStore implements StateContext {
    private final ConfigFactory services;
    private final Map<Class<? extends State>, State> states = new HashMap<>();
    private volatile State current;

    ConfigStore(ConfigFactory services) {
        this.services = services;
    }

    @Override
    public ConfigFactory getServices() {
        return services;
    }

    public State getCurrent() {
        return current;
    }

    private synchronized State stateFor(Class<? extends State> type) {
        State state = states.get(type);
        if (state == null) {
            try {
                state = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create state " + type, e);
            }
            states.put(type, state);
        }
        return state;
    }

    @Override
    public void transitionTo(Class<? extends State> type, Object input) {
        State state = stateFor(type);
        current = state;
        AppLogger.debug("YCONFIG", "state " + state);
        state.handle(input, this);
    }

    /** Starts the machine at the given state; the listener, if any, is told of the start. */
    public void transition(Class<? extends State> type, Object input, Runnable onStart) {
        if (onStart != null) {
            onStart.run();
        }
        transitionTo(type, input);
    }
}
