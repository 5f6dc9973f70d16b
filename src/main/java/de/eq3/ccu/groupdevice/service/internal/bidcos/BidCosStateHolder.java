package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last value of each parameter of the member devices, by channel or device address and parameter name.
 */
public class BidCosStateHolder {

	private final Map<String, BidCosValue> states = new ConcurrentHashMap<>();

	public void addBidcosState(String address, String valueKey, Comparable<?> value) {
		states.put(address + "/" + valueKey, new BidCosValue(value));
	}

	public BidCosValue getBidCosState(String address, String valueKey) {
		return states.get(address + "/" + valueKey);
	}
}
