/*
 * Holds one channel of a virtual device definition, as BidCosGroupDefinitionMapper builds it from
 * the definitions resource.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * A channel of a virtual device: its index, type, status (VALUES) and configuration (MASTER) parameters.
 */
public class BidCosVirtualChannelDefinition {

	/**
	 * A channel's address is the device address, a colon and this index; GroupDeviceHandler builds
	 * channels only for indexes above 0.
	 */
	private final int index;
	private final String type;
	private final List<BidCosVirtualChannelStatusParameter> statusParameters;
	private final List<BidCosVirtualChannelParameter> configParameters;

	public BidCosVirtualChannelDefinition(int index, String type, List<BidCosVirtualChannelStatusParameter> statusParameters,
			List<BidCosVirtualChannelParameter> configParameters) {
		this.index = index;
		this.type = type;
		// The lists are kept as passed, not copied, so later changes to them show through the
		// getters.
		this.statusParameters = statusParameters;
		this.configParameters = configParameters;
	}

	public int getIndex() {
		return index;
	}

	public String getType() {
		return type;
	}

	public List<BidCosVirtualChannelStatusParameter> getStatusParameters() {
		return statusParameters;
	}

	public List<BidCosVirtualChannelParameter> getConfigParameters() {
		return configParameters;
	}
}
