package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * Listener for value changes (VALUES) and configuration changes (MASTER) of BidCos devices.
 */
public interface IBidCosStatusAndConfigChangedListener {

	void event(String address, String valueKey, Object value);

	void config(String address, String valueKey, Object value);
}
