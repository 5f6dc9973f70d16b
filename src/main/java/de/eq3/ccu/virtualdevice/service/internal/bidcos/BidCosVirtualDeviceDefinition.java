package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * The device level of a virtual device: its type and configuration (MASTER) parameters.
 */
public class BidCosVirtualDeviceDefinition {

	private final String type;
	private final List<BidCosVirtualChannelParameter> configParameters;

	public BidCosVirtualDeviceDefinition(String type, List<BidCosVirtualChannelParameter> configParameters) {
		this.type = type;
		this.configParameters = configParameters;
	}

	public String getType() {
		return type;
	}

	public List<BidCosVirtualChannelParameter> getConfigParameters() {
		return configParameters;
	}
}
