/*
 * Converts a HomeMatic IP application status payload between bytes and fields: a flag byte, an
 * RSSI byte, then a list of status entries. setPayload decodes the flag byte and picks one of
 * three entry layouts from its low two bits. It appends the parsed entries to statusDatas and
 * sorts them by channel index. generatePayload, used by both getPayload and getRawFrameData,
 * writes the flags, the RSSI and every entry in the type-channel-value layout, so a frame parsed
 * from a compressed layout is written back uncompressed. getRawFrameData appends that payload
 * after the header bytes.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Class StatusFrame.
 * 
 * HomeMatic IP Status Frame representation
 */
@SuppressWarnings("javadoc")
public class StatusFrame extends MacFrame {

	/**
	 * Flag bits of the first payload byte. Bit 0x08 is neither read nor written here, and the low
	 * two bits hold the content format. Example: 0xC1 means low battery and config pending, with
	 * content format 1.
	 */
	private static final byte LOW_BAT = (byte) 0x80;
	private static final byte CONFIG_PENDING = (byte) 0x40;
	private static final byte PIGGYBACK_APP_ACK = (byte) 0x20;
	private static final byte DUTY_CYCLE = (byte) 0x10;
	private static final byte BOOT = (byte) 0x04;

	private static final byte CONTENT_FORMAT = (byte) 0x03;

	private boolean lowBat;
	private boolean configPending;
	private boolean piggybackAppACK;
	private boolean dutyCycle;
	private boolean booted;

	private byte contentFormat;
	/**
	 * Stays 0xFF until setPayload or setRssiValue replaces it, and is always written as the second
	 * payload byte.
	 */
	private byte rssiValue = (byte) 0xFF;

	private List<StatusData> statusDatas = new ArrayList<>();

	public StatusFrame(ApplicationHeader header) {
		super(header);
	}

	public boolean isLowBat() {
		return lowBat;
	}

	public void setLowBat(boolean lowBat) {
		this.lowBat = lowBat;
	}

	public boolean isConfigPending() {
		return configPending;
	}

	public void setConfigPending(boolean configPending) {
		this.configPending = configPending;
	}

	public boolean isPiggybackAppACK() {
		return piggybackAppACK;
	}

	public void setPiggybackAppACK(boolean piggybackAppACK) {
		this.piggybackAppACK = piggybackAppACK;
	}

	/**
	 * Writes the same field as setDutyCycle.
	 */
	public void setDutyCycle868(boolean dutyCycle868) {
		this.dutyCycle = dutyCycle868;
	}

	public boolean isDutyCycle() {
		return dutyCycle;
	}

	public void setDutyCycle(boolean dutyCycle) {
		this.dutyCycle = dutyCycle;
	}

	public boolean isBooted() {
		return booted;
	}

	public void setBooted(boolean booted) {
		this.booted = booted;
	}

	public byte getRssiValue() {
		return rssiValue;
	}

	public void setRssiValue(byte rssiValue) {
		this.rssiValue = rssiValue;
	}

	/**
	 * Returns the list the frame holds, so changes made by the caller alter what generatePayload
	 * writes.
	 */
	public List<StatusData> getStatusData() {
		return statusDatas;
	}

	public void setStatusData(List<StatusData> statusDatas) {
		this.statusDatas = statusDatas;
	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		return ByteArrayUtils.getUsedData(generatePayload());
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException,
			InvalidParameterLengthException {
		int index = 0;

		// A payload shorter than two bytes, or an entry cut off before its value ends, raises
		// IndexOutOfBoundsException, which is rethrown below as InvalidParameterLengthException.
		try {
			this.configPending = ((payload[index] & CONFIG_PENDING) != 0);
			this.lowBat = ((payload[index] & LOW_BAT) != 0);
			this.piggybackAppACK = ((payload[index] & PIGGYBACK_APP_ACK) != 0);
			this.dutyCycle = ((payload[index] & DUTY_CYCLE) != 0);
			this.booted = ((payload[index] & BOOT) != 0);

			this.contentFormat = (byte) (payload[index] & CONTENT_FORMAT);
			index++;
			this.rssiValue = payload[index];
			index++;
			// Content format 3 matches no case, so no entries are parsed and only the flags and
			// RSSI are kept.
			switch (this.contentFormat) {
				case 0:
					parseUncompressedStatusData(payload, index);
					break;

				case 1:
					parseSameChannelStatusData(payload, index);
					break;

				case 2:
					parseSameDataTypeStatusData(payload, index);
					break;
					
					
				default:
					break;
			}
			
			// Collections.sort is stable, so entries on the same channel keep their wire order
			// after sorting by channel index.
			Collections.sort(statusDatas, new Comparator<StatusData>() {

				@Override
				public int compare(StatusData o1, StatusData o2) {
					return Byte.compare(o1.getChannelIndex(), o2.getChannelIndex());
				}
				
			});
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException(
					"StatusFrame has invalid payload length", ex);
		}
	}

	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		ByteBuffer bb = getHeader().getRawHeaderData();

		byte[] payload = ByteArrayUtils.getUsedData(generatePayload());
		bb.put(payload);

		return bb;
	}

	@Override
	public String toString() {
		return String.format("StatusFrame : %s", getHeader());
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_STATUS;
	}

	protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
		// The capacity is 40 bytes: the two header bytes plus all entries must fit, or
		// ByteBuffer.put throws BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(40);

		byte tempByte = 0; // always the uncompressed layout written below
		if (this.lowBat) {
			tempByte |= LOW_BAT;
		}
		if (this.configPending) {
			tempByte |= CONFIG_PENDING;
		}
		if (this.piggybackAppACK) {
			tempByte |= PIGGYBACK_APP_ACK;
		}
		if (this.dutyCycle) {
			tempByte |= DUTY_CYCLE;
		}
		if (this.booted) {
			tempByte |= BOOT;
		}

		bb.put(tempByte);

		bb.put(this.rssiValue);

		for (StatusData statusData : this.statusDatas) {
			bb.put(statusData.getType().getValue());
			bb.put(statusData.getChannelIndex());
			bb.put(statusData.getValueData());
		}
		return bb;
	}

	/**
	 * Format 0: each entry is a type byte, a channel byte and as many value bytes as that type's
	 * getDataLength. This repeats until the array ends.
	 */
	private void parseUncompressedStatusData(byte[] frameData, int index) throws InvalidEnumValueException {
		while (frameData.length > index) {
			StatusDataType type = StatusDataType.getByValue(frameData[index]);
			index++;
			
			byte channelIndex = frameData[index];
			index++;
			
			byte[] valueData = new byte[type.getDataLength()];
			for (int i = 0; i < valueData.length; i++) {
				valueData[i] = frameData[index];
				index++;
			}
			
			// The occurrence is one more than the number of entries already in the list with the
			// same type and channel. For example, two entries of one type on channel 1 get
			// occurrences 1 and 2.
			int numberOfOccurence = 1;
			for (StatusData statusData : statusDatas) {
				if (type.equals(statusData.getType())
						&& channelIndex == statusData.getChannelIndex()) {
					numberOfOccurence++;
				}
			}

			this.statusDatas.add(new StatusData(channelIndex, type, numberOfOccurence, valueData));
		}
	}
	
	/**
	 * Format 1: one channel byte shared by all entries, then repeated type bytes, each followed by
	 * its value bytes. The occurrence is counted as in the uncompressed parser.
	 */
	private void parseSameChannelStatusData(byte[] frameData, int index) throws InvalidEnumValueException {
		byte channelIndex = frameData[index];
		index++;
		while (frameData.length > index) {
			StatusDataType type = StatusDataType.getByValue(frameData[index]);
			index++;
			byte[] valueData = new byte[type.getDataLength()];
			for (int i = 0; i < valueData.length; i++) {
				valueData[i] = frameData[index];
				index++;
			}
			int numberOfOccurence = 1;
			for (StatusData statusData : statusDatas) {
				if (type.equals(statusData.getType())
						&& channelIndex == statusData.getChannelIndex()) {
					numberOfOccurence++;
				}
			}

			this.statusDatas.add(new StatusData(channelIndex, type, numberOfOccurence, valueData));
		}
	}
	
	/**
	 * Format 2: one type byte shared by all entries, then repeated channel bytes, each followed by
	 * value bytes of that type's length.
	 */
	private void parseSameDataTypeStatusData(byte[] frameData, int index) throws InvalidEnumValueException {
		StatusDataType type = StatusDataType.getByValue(frameData[index]);
		index++;
		while (frameData.length > index) {
			byte channelIndex = frameData[index];
			index++;
			byte[] valueData = new byte[type.getDataLength()];
			for (int i = 0; i < valueData.length; i++) {
				valueData[i] = frameData[index];
				index++;
			}
			int numberOfOccurence = 1;
			for (StatusData statusData : statusDatas) {
				if (type.equals(statusData.getType())
						&& channelIndex == statusData.getChannelIndex()) {
					numberOfOccurence++;
				}
			}

			this.statusDatas.add(new StatusData(channelIndex, type, numberOfOccurence, valueData));
		}
	}
}
