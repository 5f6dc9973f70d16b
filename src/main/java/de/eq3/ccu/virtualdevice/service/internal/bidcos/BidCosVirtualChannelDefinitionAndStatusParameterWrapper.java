/*
 * Specialises the config-parameter pair to status parameters by passing one to the parent and
 * casting it back on read.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A virtual channel and one of its status parameters.
 */
public class BidCosVirtualChannelDefinitionAndStatusParameterWrapper extends BidCosVirtualChannelDefinitionAndConfigParameterWrapper {

	public BidCosVirtualChannelDefinitionAndStatusParameterWrapper(BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter) {
		super(bidCosVirtualChannelDefinition, bidCosVirtualChannelStatusParameter);
	}

	public BidCosVirtualChannelStatusParameter getBidCosVirtualChannelStatusParameter() {
		// The cast cannot fail: the private final parent field is set only through the
		// constructor, and this class's constructor accepts only a status parameter.
		return (BidCosVirtualChannelStatusParameter) getBidCosVirtualChannelConfigParameter();
	}
}
