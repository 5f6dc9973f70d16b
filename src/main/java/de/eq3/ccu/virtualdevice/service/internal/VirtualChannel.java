package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel of a virtual device: its description, its paramsets (VALUES, MASTER) and their descriptions.
 */
public class VirtualChannel {

	private DeviceDescription deviceDescription;
	private Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();
	private final Map<String, RpcStruct> paramsets = new ConcurrentHashMap<>();

	public DeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(DeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public String getAddress() {
		return deviceDescription.getAddress();
	}

	public ParamsetDescription getParamsetDescription(String paramsetKey) {
		return paramsetDescriptions.get(paramsetKey);
	}

	public void setParamsetDescriptions(Map<String, ParamsetDescription> paramsetDescriptions) {
		this.paramsetDescriptions = paramsetDescriptions;
	}

	/**
	 * @return the paramset, an empty one the first time it is asked for
	 */
	public RpcStruct getParamset(String paramsetKey) {
		return paramsets.computeIfAbsent(paramsetKey, key -> new RpcStruct());
	}

	/**
	 * Writes the given values into the paramset; values not given keep theirs.
	 */
	public void putParamset(String paramsetKey, RpcStruct set) {
		getParamset(paramsetKey).putAll(set);
	}
}
