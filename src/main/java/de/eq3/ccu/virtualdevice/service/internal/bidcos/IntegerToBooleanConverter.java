/*
 * Holds two lists of integers, one read as true and one read as false; this class only stores them
 * and leaves the lookup to its callers.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * Maps the values of an integer parameter to true or false.
 */
public class IntegerToBooleanConverter {

	/**
	 * Stored as the given reference, not copied; a value in neither list is not decided here.
	 */
	private final List<Integer> integersMappingToTrue;
	private final List<Integer> integersMappingToFalse;

	public IntegerToBooleanConverter(List<Integer> integersMappingToTrue, List<Integer> integersMappingToFalse) {
		this.integersMappingToTrue = integersMappingToTrue;
		this.integersMappingToFalse = integersMappingToFalse;
	}

	public List<Integer> getIntegersMappingToTrue() {
		return integersMappingToTrue;
	}

	public List<Integer> getIntegersMappingToFalse() {
		return integersMappingToFalse;
	}
}
