/*
 * Converts between objects and struct maps by reflection. toStruct reads every non-static,
 * non-transient, non-synthetic field up the superclass chain, keyed by its RpcField value or else
 * its Java name, and leaves null values out. convert fits a decoded value to a target type:
 * Object[] into arrays or lists element by element, numbers between boxed types, and maps into new
 * objects through fromStruct, which calls convert again for each field. The field tables are built
 * once per class and shared through one static concurrent map.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcField;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the fields of objects sent as structs, by their
 * {@link RpcField} names; the field tables are cached per class.
 */
public class CachedAnnotationAwareReflectiveAccess implements IFieldAccess {
	/**
	 * Static, so a table built by any instance serves every instance; this class never removes
	 * entries.
	 */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

	@Override
	public Map<String, Object> toStruct(Object object) {
		RpcStruct struct = new RpcStruct();
		try {
			for (Map.Entry<String, Field> entry : fields(object.getClass()).entrySet()) {
				// The field was made accessible in fields, so private fields can be read here.
				Object value = entry.getValue().get(object);
				if (value != null) {
					struct.put(entry.getKey(), value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return struct;
	}

	@Override
	public Object convert(Object value, Type type) {
		// Generic types are reduced to their class, e.g. List<Integer> becomes List, so the checks
		// below work on classes.
		Class<?> target = rawClass(type);
		if (value == null) {
			// A primitive target can't take null, so it fails; any other target gets null.
			if (target.isPrimitive()) {
				throw new IllegalArgumentException("No value for " + target);
			}
			return null;
		}
		if (target.isPrimitive()) {
			// Boxes the primitive: a one-element int array holds 0, Array.get returns Integer 0,
			// so int becomes Integer and the instance and number checks below match.
			target = Array.get(Array.newInstance(target, 1), 0).getClass();
		}
		if (value instanceof Object[] && (target.isArray() || Collection.class.isAssignableFrom(target))) {
			Object[] values = (Object[]) value;
			if (target.isArray()) {
				// For List<String>[] the element type is List<String>, so nested generics still
				// convert; otherwise the plain component class is used.
				Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
						: target.getComponentType();
				Object array = Array.newInstance(target.getComponentType(), values.length);
				for (int i = 0; i < values.length; i++) {
					Array.set(array, i, convert(values[i], component));
				}
				return array;
			}
			// A collection target always gets an ArrayList; a raw collection converts elements
			// against Object.class, which returns each element as it is.
			Type component = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: Object.class;
			List<Object> list = new ArrayList<>();
			for (Object element : values) {
				list.add(convert(element, component));
			}
			return list;
		}
		// Checked before the String and number cases, so an Integer for an Integer or Object
		// target is returned unchanged.
		if (target.isInstance(value)) {
			return value;
		}
		// Scalars become text, e.g. Integer 5 becomes "5"; maps and arrays skip this branch.
		if (target == String.class && !(value instanceof Map || value instanceof Object[])) {
			return value.toString();
		}
		// Numbers are converted by the boxed target, e.g. Double 3.7 to Integer gives 3, because
		// intValue truncates; other Number targets fall through.
		if (value instanceof Number && Number.class.isAssignableFrom(target)) {
			Number number = (Number) value;
			if (target == Integer.class) {
				return number.intValue();
			} else if (target == Double.class) {
				return number.doubleValue();
			} else if (target == Long.class) {
				return number.longValue();
			} else if (target == Float.class) {
				return number.floatValue();
			} else if (target == Short.class) {
				return number.shortValue();
			} else if (target == Byte.class) {
				return number.byteValue();
			}
		}
		if (value instanceof Map) {
			return fromStruct((Map<?, ?>) value, target);
		}
		throw new IllegalArgumentException("Can't convert " + value.getClass().getSimpleName() + " to " + type);
	}

	@SuppressWarnings("unchecked")
	private Object fromStruct(Map<?, ?> struct, Class<?> target) {
		try {
			// Targets that accept an RpcStruct, such as Map or Object, get a new RpcStruct built
			// from the map instead of a reflected object.
			if (target.isAssignableFrom(RpcStruct.class)) {
				return new RpcStruct((Map<String, ?>) struct);
			}
			// Needs a no-arg constructor reachable without setAccessible; otherwise the exception
			// becomes the IllegalArgumentException below.
			Object object = target.getDeclaredConstructor().newInstance();
			if (object instanceof Map) {
				((Map<Object, Object>) object).putAll(struct);
				return object;
			}
			// Only keys present in the struct are set; absent fields keep their constructor values
			// and extra keys are ignored.
			for (Map.Entry<String, Field> entry : fields(target).entrySet()) {
				if (struct.containsKey(entry.getKey())) {
					Field field = entry.getValue();
					field.set(object, convert(struct.get(entry.getKey()), field.getGenericType()));
				}
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Can't create " + target.getName() + " from a struct", e);
		}
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		} else if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		} else if (type instanceof GenericArrayType) {
			// A generic array becomes the array class of its raw component, e.g. List<String>[]
			// becomes List[], taken from a zero-length array.
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}

	private static Map<String, Field> fields(Class<?> clazz) {
		// The lookup and the later put are not atomic, so two threads may both build a table; the
		// later put replaces an equal one.
		Map<String, Field> fields = FIELDS.get(clazz);
		if (fields == null) {
			fields = new LinkedHashMap<>();
			// Starts at the class itself and climbs to, but excluding, Object; interfaces are not
			// walked.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
						RpcField name = field.getAnnotation(RpcField.class);
						field.setAccessible(true);
						fields.put(name != null ? name.value() : field.getName(), field);
					}
				}
			}
			FIELDS.put(clazz, fields);
		}
		return fields;
	}
}
