/*
 * Packs and unpacks the switch command payload, with the flags and the channel sharing the first
 * byte. Subclasses that return true from hasCommandValue add a third byte, which they read back
 * through getCommandValue.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Switch command of a sensor or remote (key press). Payload:
 * <ul>
 * <li>byte 0: low battery 0x80, long press 0x40, channel number 0x3F</li>
 * <li>byte 1: keystroke counter</li>
 * <li>byte 2, in the subclasses only: their command value (decision value,
 * level)</li>
 * </ul>
 */
public class UnconditionalSwitchCommandFrame extends MacFrame {

	private static final byte LOW_BAT = (byte) 0x80;
	private static final byte LONG_PRESS = (byte) 0x40;
	private static final byte CHANNEL_NUMBER = (byte) 0x3F;

	private byte channelNumber;
	private boolean lowBat;
	private boolean longPress;
	private byte keystrokeCounter;
	private byte commandValue;

	public UnconditionalSwitchCommandFrame(ApplicationHeader header) {
		super(header);
	}

	public byte getChannelNumber() {
		return channelNumber;
	}

	public void setChannelNumber(byte channelNumber) {
		this.channelNumber = channelNumber;
	}

	public boolean isLowBat() {
		return lowBat;
	}

	public void setLowBat(boolean lowBat) {
		this.lowBat = lowBat;
	}

	public boolean isLongPress() {
		return longPress;
	}

	public void setLongPress(boolean longPress) {
		this.longPress = longPress;
	}

	public byte getKeystrokeCounter() {
		return keystrokeCounter;
	}

	public void setKeystrokeCounter(byte keystrokeCounter) {
		this.keystrokeCounter = keystrokeCounter;
	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		// The channel is masked to 6 bits before the flags are added. So channel 0x45 is sent as
		// 0x05, and channel 3 with low battery and long press gives 0x03 | 0x80 | 0x40 = 0xC3.
		byte tempvalue = (byte) (channelNumber & CHANNEL_NUMBER);
		if (lowBat) {
			tempvalue |= LOW_BAT;
		}
		if (longPress) {
			tempvalue |= LONG_PRESS;
		}
		// Three bytes fit the longest payload; frames without a command value write only two.
		ByteBuffer bb = ByteBuffer.allocate(3);
		bb.put(tempvalue);
		bb.put(keystrokeCounter);
		if (hasCommandValue()) {
			bb.put(commandValue);
		}
		return ByteArrayUtils.getUsedData(bb);
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		// A payload shorter than 2 bytes, or 3 with a command value, fails, and the error names
		// the actual subclass. Fields assigned before the failing index keep their new values.
		try {
			lowBat = (payload[0] & LOW_BAT) != 0;
			longPress = (payload[0] & LONG_PRESS) != 0;
			channelNumber = (byte) (payload[0] & CHANNEL_NUMBER);
			keystrokeCounter = payload[1];
			if (hasCommandValue()) {
				commandValue = payload[2];
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException(getClass().getSimpleName() + " has invalid payload length", ex);
		}
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND;
	}

	@Override
	public String toString() {
		return String.format("%s : %s", getClass().getSimpleName(), getHeader());
	}

	/**
	 * Hook for subclasses: returning true makes both payload methods handle the third byte.
	 */
	protected boolean hasCommandValue() {
		return false;
	}

	/**
	 * In this class only setPayload assigns commandValue; there is no setter.
	 */
	protected byte getCommandValue() {
		return commandValue;
	}
}
