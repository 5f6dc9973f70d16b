package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * A value of a BidCos parameter.
 */
public class BidCosValue {

	private final Object value;

	public BidCosValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
