package de.eq3.cbcs.protocol.hmip.application;

/**
 * One value of a {@link StatusFrame}: the channel, the type and the raw value
 * bytes. The number of occurrence counts values of the same type and channel
 * within the frame, from 1 on.
 */
public class StatusData {

	private final byte channelIndex;
	private final StatusDataType type;
	private final int numberOfOccurence;
	private final byte[] valueData;

	public StatusData(byte channelIndex, StatusDataType type, int numberOfOccurence, byte[] valueData) {
		this.channelIndex = channelIndex;
		this.type = type;
		this.numberOfOccurence = numberOfOccurence;
		this.valueData = valueData;
	}

	public byte getChannelIndex() {
		return channelIndex;
	}

	public StatusDataType getType() {
		return type;
	}

	public int getNumberOfOccurence() {
		return numberOfOccurence;
	}

	public byte[] getValueData() {
		return valueData;
	}
}
