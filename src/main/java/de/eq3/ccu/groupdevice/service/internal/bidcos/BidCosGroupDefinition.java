package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;

import java.util.List;

/**
 * A group type: the virtual device a group of that type gets, with its channels, and where their parameters come
 * from.
 */
public class BidCosGroupDefinition {

	private final String id;
	private final BidCosVirtualDeviceDefinition virtualDeviceDefinition;
	private final List<BidCosVirtualChannelDefinition> virtualChannelDefinitions;

	public BidCosGroupDefinition(String id, BidCosVirtualDeviceDefinition virtualDeviceDefinition,
			List<BidCosVirtualChannelDefinition> virtualChannelDefinitions) {
		this.id = id;
		this.virtualDeviceDefinition = virtualDeviceDefinition;
		this.virtualChannelDefinitions = virtualChannelDefinitions;
	}

	public String getId() {
		return id;
	}

	public BidCosVirtualDeviceDefinition getVirtualDeviceDefinition() {
		return virtualDeviceDefinition;
	}

	public List<BidCosVirtualChannelDefinition> getVirtualChannelDefinitions() {
		return virtualChannelDefinitions;
	}
}
