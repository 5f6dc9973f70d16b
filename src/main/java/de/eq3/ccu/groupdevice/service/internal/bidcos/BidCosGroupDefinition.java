package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;

import java.util.List;

/**
 * A group type: the virtual device a group of that type gets, with its channels, and where their parameters come
 * from.
 */
public class BidCosGroupDefinition {

	private final BidCosVirtualDeviceDefinition virtualDeviceDefinition;
	private final List<BidCosVirtualChannelDefinition> virtualChannelDefinitions;

	public BidCosGroupDefinition(BidCosVirtualDeviceDefinition virtualDeviceDefinition,
			List<BidCosVirtualChannelDefinition> virtualChannelDefinitions) {
		this.virtualDeviceDefinition = virtualDeviceDefinition;
		this.virtualChannelDefinitions = virtualChannelDefinitions;
	}

	public BidCosVirtualDeviceDefinition getVirtualDeviceDefinition() {
		return virtualDeviceDefinition;
	}

	public List<BidCosVirtualChannelDefinition> getVirtualChannelDefinitions() {
		return virtualChannelDefinitions;
	}
}
