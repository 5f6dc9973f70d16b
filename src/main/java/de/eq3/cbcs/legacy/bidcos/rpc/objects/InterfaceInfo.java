/*
 * Holds one interface entry as RPC struct members named by the @RpcField values. It is filled
 * through setters only and has no getters.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcField;

/**
 * An interface (access point) as listed by listBidcosInterfaces.
 */
public class InterfaceInfo {
	@RpcField("ADDRESS")
	private String address;
	@RpcField("DESCRIPTION")
	private String description;
	/**
	 * CONNECTED, DEFAULT and DUTY_CYCLE are primitives, so an entry built without setting them
	 * carries false, false and 0.
	 */
	@RpcField("CONNECTED")
	private boolean connected;
	@RpcField("DEFAULT")
	private boolean defaultInterface;
	@RpcField("DUTY_CYCLE")
	private int dutyCycle;
	@RpcField("FIRMWARE_VERSION")
	private String firmwareVersion;
	@RpcField("TYPE")
	private String type;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setDefaultInterface(boolean defaultInterface) {
		this.defaultInterface = defaultInterface;
	}

	public void setDutyCycle(int dutyCycle) {
		this.dutyCycle = dutyCycle;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setType(String type) {
		this.type = type;
	}
}
