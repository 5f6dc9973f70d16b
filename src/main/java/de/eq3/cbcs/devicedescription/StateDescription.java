/*
 * Wraps a caller-supplied map of a channel's state parameters, keyed by name, and answers lookups
 * against it; the map is kept as passed in, not copied.
 */
package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.HashMap;

/**
 * The state parameters of a channel by name.
 */
public class StateDescription {

    private final HashMap<String, StateParameter> parameters;

    public StateDescription(HashMap<String, StateParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns null when no parameter has that name.
     */
    public StateParameter getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * A live view of the map's values, so its order follows HashMap iteration, not insertion.
     */
    public Collection<StateParameter> getParameters() {
        return parameters.values();
    }

    @Override
    public String toString() {
        return "StateDescription " + parameters.keySet();
    }
}
