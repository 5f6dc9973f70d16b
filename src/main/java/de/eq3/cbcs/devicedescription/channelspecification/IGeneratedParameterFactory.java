package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.AbstractParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a set of parameters from the arguments of a channel type's
 * <code>generated_parameter</code> element. Implementations need a public constructor without arguments.
 */
public interface IGeneratedParameterFactory<T extends AbstractParameter> {

    HashMap<ParameterMapKey, T> getParameterMap(Map<String, Object> params);

    List<ParameterMapKey> getParameterMapKeys(Map<String, Object> params);
}
