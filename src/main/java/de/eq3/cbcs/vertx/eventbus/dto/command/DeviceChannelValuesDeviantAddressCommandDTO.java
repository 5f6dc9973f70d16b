/*
 * Adds an alternative destination address to a device channel values command. init and toJson
 * first run the whole superclass chain, including the values map, and then handle the address
 * under its own key in the same JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * {@link DeviceChannelValuesCommandDTO} sent to an IP destination other than
 * the device's own address (DEVICE_VALUE_SET_DEVIANT_ADDRESS).
 */
public class DeviceChannelValuesDeviantAddressCommandDTO extends DeviceChannelValuesCommandDTO {

	/**
	 * Null after the no-argument constructor until init reads it.
	 */
	private String deviantAddress;

	public DeviceChannelValuesDeviantAddressCommandDTO() {}

	public DeviceChannelValuesDeviantAddressCommandDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId, BackendCommandType commandType, Map<String, Object> values, String deviantAddress) {
		// The values map is copied by the superclass constructor; the address is stored as given.
		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, values);
		this.deviantAddress = deviantAddress;
	}

	public String getDeviantAddress() {
		return deviantAddress;
	}

	@Override
	public void init(JsonObject json) {
		super.init(json);
		// A missing key leaves the address null, while the values still default to an empty map.
		this.deviantAddress = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVIANT_ADDRESS);
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVIANT_ADDRESS, this.deviantAddress);
		return json;
	}

}
