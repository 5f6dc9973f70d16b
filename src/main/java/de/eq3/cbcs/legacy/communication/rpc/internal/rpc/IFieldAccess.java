package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Maps objects to RPC structs and decoded RPC values to Java types.
 */
public interface IFieldAccess {
	/** The struct members of an object, by their struct names; null fields are left out. */
	Map<String, Object> toStruct(Object object);

	/**
	 * Converts a decoded RPC value (String, Integer, Boolean, Double, Map,
	 * Object[]) to the given type.
	 * 
	 * @throws IllegalArgumentException
	 *             if it can't be converted
	 */
	Object convert(Object value, Type type);
}
