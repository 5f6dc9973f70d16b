package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The configuration parameters of a channel (or of a device's service data) by name.
 */
public class ConfigurationDescription {

    private final HashMap<String, ConfigurationParameter> parameters;

    public ConfigurationDescription() {
        this(new HashMap<String, ConfigurationParameter>());
    }

    public ConfigurationDescription(HashMap<String, ConfigurationParameter> parameters) {
        this.parameters = parameters;
    }

    public ConfigurationParameter getParameter(String name) {
        return parameters.get(name);
    }

    public Collection<ConfigurationParameter> getParameters() {
        return parameters.values();
    }

    /**
     * @return the parameters grouped by the device list they are stored in, lowest list first; the
     *         server's own parameters ({@link ConfigurationParameter#INTERNAL_PARAMETER_LIST_NUMBER}) are
     *         left out, since no device list holds them
     */
    public SortedMap<Integer, HashMap<String, ConfigurationParameter>> getParameterLists() {
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = new TreeMap<>();
        for (ConfigurationParameter parameter : parameters.values()) {
            if (parameter.getListNumber() == ConfigurationParameter.INTERNAL_PARAMETER_LIST_NUMBER) {
                continue;
            }
            HashMap<String, ConfigurationParameter> list = lists.get(parameter.getListNumber());
            if (list == null) {
                list = new HashMap<>();
                lists.put(parameter.getListNumber(), list);
            }
            list.put(parameter.getName(), parameter);
        }
        return lists;
    }

    @Override
    public String toString() {
        return "ConfigurationDescription " + parameters.keySet();
    }
}
