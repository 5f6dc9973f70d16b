package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The route management frame type, the low 3 bits (mask 0x07) of the byte
 * after the MAC header; the top 5 bits are the protocol version.
 */
public enum RouteManagementCommandType {
	ROUTE_REQUEST(0x00),
	ROUTE_RESPONSE(0x01),
	ROUTING_TABLE_REQUEST(0x02),
	ROUTING_TABLE_RESPONSE(0x03);

	private final byte value;

	private RouteManagementCommandType(int value) {
		this.value = (byte) value;
	}

	public static RouteManagementCommandType getByValue(int value) throws InvalidEnumValueException {
		for (RouteManagementCommandType commandType : values()) {
			if (commandType.getValue() == value) {
				return commandType;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Route Management Command Type: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
