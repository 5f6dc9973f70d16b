package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * Device type of a group member, the BidCos device type (e.g. "HM-CC-RT-DN").
 */
public final class MemberType {

	private final String deviceType;

	public MemberType(String deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MemberType && ((MemberType) obj).deviceType.equals(deviceType);
	}

	@Override
	public int hashCode() {
		return deviceType.hashCode();
	}
}
