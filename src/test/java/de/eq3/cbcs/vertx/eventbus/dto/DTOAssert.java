package de.eq3.cbcs.vertx.eventbus.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import io.vertx.core.json.JsonObject;

/**
 * Sends a DTO the way the event bus does (toJson, then a copy of the JSON) and
 * compares every field of the received object with the sent one.
 */
public final class DTOAssert {

	private DTOAssert() {
	}

	/** Returns what the reader made of the sent DTO, after comparing all fields. */
	public static <T> T assertSurvives(AbstractDataTransferObject sent, Function<JsonObject, T> reader) {
		T received = reader.apply(sent.toJson().copy());
		assertSameContent(sent.getClass().getSimpleName(), sent, received);
		return received;
	}

	private static void assertSameContent(String path, Object expected, Object actual) throws AssertionError {
		if (expected == null || actual == null) {
			assertEquals(path, expected, actual);
		} else if (expected instanceof Map) {
			Map<?, ?> expectedMap = (Map<?, ?>) expected;
			assertEquals(path, expectedMap.keySet(), ((Map<?, ?>) actual).keySet());
			for (Object key : expectedMap.keySet()) {
				assertSameContent(path + "." + key, expectedMap.get(key), ((Map<?, ?>) actual).get(key));
			}
		} else if (expected instanceof Collection) {
			assertEquals(path, ((Collection<?>) expected).size(), ((Collection<?>) actual).size());
			Iterator<?> it = ((Collection<?>) actual).iterator();
			int i = 0;
			for (Object element : (Collection<?>) expected) {
				assertSameContent(path + "[" + i++ + "]", element, it.next());
			}
		} else if (expected.getClass().isArray() || declaresEquals(expected.getClass())) {
			assertTrue(path + ": " + expected + " != " + actual, Objects.deepEquals(expected, actual));
		} else {
			for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						try {
							assertSameContent(path + "." + field.getName(), field.get(expected), field.get(actual));
						} catch (IllegalAccessException e) {
							throw new AssertionError(e);
						}
					}
				}
			}
		}
	}

	private static boolean declaresEquals(Class<?> c) {
		try {
			return c.getMethod("equals", Object.class).getDeclaringClass() != Object.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
