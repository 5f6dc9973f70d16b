/*
 * Pairs a virtual channel definition with one of its parameters, so code that walks a virtual
 * device's parameters can keep the owning channel at hand. Both references are set once in the
 * constructor and only read afterwards.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A virtual channel (null: the device) and one of its configuration parameters.
 */
public class BidCosVirtualChannelDefinitionAndConfigParameterWrapper {

	/**
	 * Null when the parameter belongs to the device level rather than a channel, so the getter can
	 * return null.
	 */
	private final BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition;
	/**
	 * When built by the status subclass this holds a status parameter, which that subclass casts
	 * back on read.
	 */
	private final BidCosVirtualChannelParameter bidCosVirtualChannelConfigParameter;

	public BidCosVirtualChannelDefinitionAndConfigParameterWrapper(BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelParameter bidCosVirtualChannelConfigParameter) {
		this.bidCosVirtualChannelDefinition = bidCosVirtualChannelDefinition;
		this.bidCosVirtualChannelConfigParameter = bidCosVirtualChannelConfigParameter;
	}

	public BidCosVirtualChannelDefinition getBidCosVirtualChannelDefinition() {
		return bidCosVirtualChannelDefinition;
	}

	public BidCosVirtualChannelParameter getBidCosVirtualChannelConfigParameter() {
		return bidCosVirtualChannelConfigParameter;
	}
}
