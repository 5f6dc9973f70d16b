/*
 * Reads the group definitions once, when the class is loaded, from a JSON resource into a map by
 * id, and serves them by id or all together through a provider. read builds each definition's
 * channels and their status and config parameters through the generic list helper. mappings builds
 * each parameter's member mappings and converters from the value lists that values reads.
 */
package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IntegerToBooleanConverter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.OptionToBooleanConverter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.common.io.ByteStreams;

/**
 * The group definitions, by id, read from the resource {@value #DEFINITIONS}: a JSON array of
 * <code>{"id", "type", "configParameters", "channels": [{"index", "type", "statusParameters", "configParameters"}]}</code>;
 * a parameter is <code>{"name", "aggregation" (status parameters), "mappings": [{"memberType", "parameter",
 * "channel", "priority", "optionsToTrue"/"optionsToFalse" or "integersToTrue"/"integersToFalse"}]}</code>.
 */
public final class BidCosGroupDefinitionMapper {

	public static final String DEFINITIONS = "/groupdevice/groupdefinitions.json";

	/**
	 * Filled once by read() in the static initialiser and not changed afterwards.
	 */
	private static final Map<String, BidCosGroupDefinition> definitions = read();
	private static final IBidCosGroupDefinitionProvider provider = () -> Collections.unmodifiableCollection(definitions.values());

	private BidCosGroupDefinitionMapper() {
	}

	public static IBidCosGroupDefinitionProvider getBidCosGroupDefinitionProvider() {
		return provider;
	}

	public static BidCosGroupDefinition getBidCosGroupDefinition(String groupDefinition) {
		return definitions.get(groupDefinition);
	}

	private static Map<String, BidCosGroupDefinition> read() {
		// LinkedHashMap keeps the file's order for the provider; a repeated id replaces the
		// earlier definition but keeps its first position.
		Map<String, BidCosGroupDefinition> result = new LinkedHashMap<>();
		try (InputStream in = BidCosGroupDefinitionMapper.class.getResourceAsStream(DEFINITIONS)) {
			// The whole resource is parsed as one UTF-8 JSON array, and each item is cast to an
			// object.
			for (Object item : new JsonArray(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8))) {
				JsonObject json = (JsonObject) item;
				// The channel index is unboxed to int, so every channel needs one; an aggregation
				// must be the exact name of an Aggregation constant.
				List<BidCosVirtualChannelDefinition> channels = list(json.getJsonArray("channels"),
						channel -> new BidCosVirtualChannelDefinition(channel.getInteger("index"), channel.getString("type"),
								list(channel.getJsonArray("statusParameters"), parameter -> new BidCosVirtualChannelStatusParameter(
										parameter.getString("name"), mappings(parameter),
										Aggregation.valueOf(parameter.getString("aggregation")))),
								list(channel.getJsonArray("configParameters"), BidCosGroupDefinitionMapper::configParameter)));
				result.put(json.getString("id"), new BidCosGroupDefinition(new BidCosVirtualDeviceDefinition(
						json.getString("type"), list(json.getJsonArray("configParameters"), BidCosGroupDefinitionMapper::configParameter)),
						channels));
			}
		} catch (IOException e) {
			// Thrown from the static initialiser, it reaches the first user of the class as an
			// ExceptionInInitializerError.
			throw new IllegalStateException("Can't read " + DEFINITIONS, e);
		}
		return result;
	}

	private static BidCosVirtualChannelParameter configParameter(JsonObject parameter) {
		return new BidCosVirtualChannelParameter(parameter.getString("name"), mappings(parameter));
	}

	private static List<BidCosParameterMapping> mappings(JsonObject parameter) {
		// A missing channel gives -1, the device level, and a missing priority gives 1. A
		// converter is built only when its ...ToTrue key is present; its ...ToFalse list may then
		// be absent, in which case it is empty.
		return list(parameter.getJsonArray("mappings"), mapping -> new BidCosParameterMapping(
				new MemberType(mapping.getString("memberType")), mapping.getString("parameter"), mapping.getInteger("channel", -1),
				mapping.getInteger("priority", 1),
				mapping.containsKey("optionsToTrue") ? new OptionToBooleanConverter(values(mapping.getJsonArray("optionsToTrue")),
						values(mapping.getJsonArray("optionsToFalse"))) : null,
				mapping.containsKey("integersToTrue") ? new IntegerToBooleanConverter(values(mapping.getJsonArray("integersToTrue")),
						values(mapping.getJsonArray("integersToFalse"))) : null));
	}

	private static <T> List<T> list(JsonArray array, Function<JsonObject, T> create) {
		List<T> result = new ArrayList<>();
		// An absent array gives an empty list, so a definition without statusParameters or
		// mappings simply has none.
		if (array != null) {
			for (Object item : array) {
				result.add(create.apply((JsonObject) item));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> values(JsonArray array) {
		// The elements are not checked; the unchecked cast fails only where an element is used as
		// T.
		return array == null ? Collections.<T> emptyList() : (List<T>) array.getList();
	}
}
