package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A virtual channel and one of its status parameters.
 */
public class BidCosVirtualChannelDefinitionAndStatusParameterWrapper {

	private final BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition;
	private final BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter;

	public BidCosVirtualChannelDefinitionAndStatusParameterWrapper(BidCosVirtualChannelDefinition bidCosVirtualChannelDefinition,
			BidCosVirtualChannelStatusParameter bidCosVirtualChannelStatusParameter) {
		this.bidCosVirtualChannelDefinition = bidCosVirtualChannelDefinition;
		this.bidCosVirtualChannelStatusParameter = bidCosVirtualChannelStatusParameter;
	}

	public BidCosVirtualChannelDefinition getBidCosVirtualChannelDefinition() {
		return bidCosVirtualChannelDefinition;
	}

	public BidCosVirtualChannelStatusParameter getBidCosVirtualChannelStatusParameter() {
		return bidCosVirtualChannelStatusParameter;
	}
}
