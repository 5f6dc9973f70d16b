package de.eq3.cbcs.vertx.eventbus.dto;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Root of all objects sent as JSON over the event bus. Subclasses read their
 * members in {@link #init(JsonObject)} and write them in {@link #toJson()},
 * each calling the superclass first.
 */
public abstract class AbstractDataTransferObject {

	/**
	 * Reads the members of this object from the given JSON object.
	 *
	 * @param json
	 *            the received JSON object
	 */
	public void init(JsonObject json) {
	}

	/**
	 * Writes the members of this object into a new JSON object.
	 *
	 * @return the JSON object to send
	 */
	public JsonObject toJson() {
		return new JsonObject();
	}

	/**
	 * @return a copy of the parameter values stored as an object under the key,
	 *         empty if there is none
	 */
	protected static Map<String, Object> readValues(JsonObject json, String key) {
		return new HashMap<String, Object>(json.getJsonObject(key, new JsonObject()).getMap());
	}

	/**
	 * @return a JSON object holding a copy of the given parameter values
	 */
	protected static JsonObject valuesToJson(Map<String, Object> values) {
		return new JsonObject(new HashMap<String, Object>(values));
	}

	/**
	 * @return the objects stored as an array under the key, each read by a new
	 *         object of the factory; empty if there is none
	 */
	protected static <T extends AbstractDataTransferObject> List<T> readList(JsonObject json, String key, Supplier<T> factory) {
		List<T> list = new ArrayList<T>();
		for (Object element : json.getJsonArray(key, new JsonArray())) {
			T dto = factory.get();
			dto.init((JsonObject) element);
			list.add(dto);
		}
		return list;
	}

	/**
	 * @return a JSON array of the given objects
	 */
	protected static JsonArray listToJson(List<? extends AbstractDataTransferObject> dtos) {
		JsonArray array = new JsonArray();
		for (AbstractDataTransferObject dto : dtos) {
			array.add(dto.toJson());
		}
		return array;
	}
}
