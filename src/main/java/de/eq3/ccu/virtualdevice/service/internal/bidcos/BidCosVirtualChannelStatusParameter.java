package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation.Aggregation;

import java.util.List;

/**
 * A status (VALUES) parameter of a virtual channel, aggregated from the member parameters it follows.
 */
public class BidCosVirtualChannelStatusParameter extends BidCosVirtualChannelParameter {

	private final Aggregation aggregation;

	public BidCosVirtualChannelStatusParameter(String name, List<BidCosParameterMapping> parameterMappings,
			Aggregation aggregation) {
		super(name, parameterMappings);
		this.aggregation = aggregation;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}
}
