package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * Where a parameter of a virtual device comes from: a parameter of a member device type, on a channel (-1: the
 * device), with a priority (the lowest number of the reachable member types wins) and an optional converter to
 * boolean.
 */
public class BidCosParameterMapping {

	private final MemberType bidCosDeviceType;
	private final String parameterName;
	private final int channelIndex;
	private final int priority;
	private final OptionToBooleanConverter optionsToBooleanConverter;
	private final IntegerToBooleanConverter integerToBooleanConverter;

	public BidCosParameterMapping(MemberType bidCosDeviceType, String parameterName, int channelIndex, int priority,
			OptionToBooleanConverter optionsToBooleanConverter, IntegerToBooleanConverter integerToBooleanConverter) {
		this.bidCosDeviceType = bidCosDeviceType;
		this.parameterName = parameterName;
		this.channelIndex = channelIndex;
		this.priority = priority;
		this.optionsToBooleanConverter = optionsToBooleanConverter;
		this.integerToBooleanConverter = integerToBooleanConverter;
	}

	public MemberType getBidCosDeviceType() {
		return bidCosDeviceType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public int getPriority() {
		return priority;
	}

	public OptionToBooleanConverter getOptionsToBooleanConverter() {
		return optionsToBooleanConverter;
	}

	public IntegerToBooleanConverter getIntegerToBooleanConverter() {
		return integerToBooleanConverter;
	}
}
