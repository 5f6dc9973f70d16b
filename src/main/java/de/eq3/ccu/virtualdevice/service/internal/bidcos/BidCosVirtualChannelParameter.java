package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * A configuration (MASTER) parameter of a virtual device or channel and the member parameters it follows.
 */
public class BidCosVirtualChannelParameter {

	private final String name;
	private final List<BidCosParameterMapping> parameterMappings;

	public BidCosVirtualChannelParameter(String name, List<BidCosParameterMapping> parameterMappings) {
		this.name = name;
		this.parameterMappings = parameterMappings;
	}

	public String getName() {
		return name;
	}

	public List<BidCosParameterMapping> getParameterMappings() {
		return parameterMappings;
	}
}
