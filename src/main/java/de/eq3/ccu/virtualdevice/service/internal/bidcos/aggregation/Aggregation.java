package de.eq3.ccu.virtualdevice.service.internal.bidcos.aggregation;

/**
 * How the member values of a virtual status parameter are combined.
 */
public enum Aggregation {
	/** true if all values are true (also if there is none) */
	AND,
	/** true if any value is true */
	OR,
	/** the mean of the numeric values, none if there is no value */
	AVG
}
