/*
 * Hands out one shared, stateless aggregator per aggregation mode, each folding a list of member
 * values into one value.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.List;

/**
 * The aggregator of each {@link Aggregation}.
 */
public class BidCosValueAggregatorFactory {

	/**
	 * allMatch over an empty list is true; a null, numeric or false value makes the result false.
	 */
	private static final IBidCosValueAggregator AND = values -> values.stream().allMatch(v -> Boolean.TRUE.equals(v.getValue()));
	/**
	 * anyMatch over an empty list is false; only values equal to Boolean.TRUE count.
	 */
	private static final IBidCosValueAggregator OR = values -> values.stream().anyMatch(v -> Boolean.TRUE.equals(v.getValue()));
	private static final IBidCosValueAggregator AVG = BidCosValueAggregatorFactory::average;

	public IBidCosValueAggregator getAggregator(Aggregation aggregation) {
		switch (aggregation) {
			case AND:
				return AND;
			case OR:
				return OR;
			case AVG:
				return AVG;
			default:
				// A null aggregation throws NullPointerException at the switch and never gets
				// here.
				throw new IllegalArgumentException("Unknown aggregation: " + aggregation);
		}
	}

	/**
	 * Skips non-numeric values and divides by the count of numeric ones: 20, 22 and true give 42 /
	 * 2 = 21.0 as a Double, and no numbers at all gives null.
	 */
	private static Object average(List<BidCosValue> values) {
		double sum = 0;
		int count = 0;
		for (BidCosValue value : values) {
			if (value.getValue() instanceof Number) {
				sum += ((Number) value.getValue()).doubleValue();
				count++;
			}
		}
		return count == 0 ? null : sum / count;
	}
}
