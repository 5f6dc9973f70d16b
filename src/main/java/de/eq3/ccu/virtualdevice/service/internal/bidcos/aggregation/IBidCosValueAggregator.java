package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.List;

/**
 * Combines the member values of a virtual status parameter into its value.
 */
public interface IBidCosValueAggregator {

	Object aggregate(List<BidCosValue> values);
}
