/*
 * Models a direct execution command whose payload starts with an action type byte and a channel
 * byte. For EXECUTION_START a level byte follows, then an optional two-byte time span and an
 * optional two-byte on-time. For action 0x05 and for 0x80 to 0x8F, a run of tagged device-specific
 * values follows, each a DirectExecutionDataType tag plus that type's fixed number of bytes.
 * setPayload decodes this layout into the fields, and generatePayload rebuilds it for both
 * getPayload and getRawFrameData.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class DirectExecutionCommandFrame extends MacFrame {

	private DirectExecutionActionType actionType;
	private byte channelNumber;
	private byte level;
	private DirectExecutionTime timeSpan;
	private DirectExecutionTime onTime;
	/**
	 * Stays null until setPayload parses a device-specific action or a caller sets it;
	 * generatePayload writes nothing for null.
	 */
	private List<DirectExecutionData> deviceSpecificData;
	
	public DirectExecutionCommandFrame(ApplicationHeader header) {
		super(header);
	}

	public DirectExecutionActionType getActionType() {
		return actionType;
	}

	public void setActionType(DirectExecutionActionType actionType) {
		this.actionType = actionType;
	}

	public byte getChannelNumber() {
		return channelNumber;
	}

	public void setChannelNumber(byte channelNumber) {
		this.channelNumber = channelNumber;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public DirectExecutionTime getTimeSpan() {
		return timeSpan;
	}

	public void setTimeSpan(DirectExecutionTime timeSpan) {
		this.timeSpan = timeSpan;
	}

	public DirectExecutionTime getOnTime() {
		return onTime;
	}

	public void setOnTime(DirectExecutionTime onTime) {
		this.onTime = onTime;
	}

	public List<DirectExecutionData> getDeviceSpecificData() {
		return deviceSpecificData;
	}

	public void setDeviceSpecificData(List<DirectExecutionData> deviceSpecificData) {
		this.deviceSpecificData = deviceSpecificData;
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#getPayload()
	 */
	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		return ByteArrayUtils.getUsedData(generatePayload());
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#setPayload(byte[])
	 */
	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		try {
			int index = 0;
			actionType = DirectExecutionActionType.getByValue(payload[index]);
			index++;
			channelNumber = payload[index];
			index++;
			// The two times are read in order, so a payload with only one trailing two-byte group
			// sets only timeSpan.
			if(actionType == DirectExecutionActionType.EXECUTION_START){
				level = payload[index];
				index++;
				if(payload.length > index){
					timeSpan = new DirectExecutionTime(ByteArrayUtils.readBytes(payload, index, 2));
					index += 2;
				}
				if(payload.length > index){
					onTime = new DirectExecutionTime(ByteArrayUtils.readBytes(payload, index, 2));
					index += 2;
				}
			}else if(actionType.getValue() >= DirectExecutionActionType.SET_WEEK_PROGRAM_TARGET_CHANNEL_LOCK.getValue() 
					|| (actionType.getValue() >= DirectExecutionActionType.THERMOSTATIC_RADIATOR_VALVE.getValue() 
					&& actionType.getValue() <= DirectExecutionActionType.DEVICE_SPECIFIC_F.getValue())){
				deviceSpecificData = new LinkedList<DirectExecutionData>();
				// Each entry is one tag byte plus the tag's length; for example, a PERIOD entry
				// takes 1 + 7 = 8 bytes. An unknown tag throws InvalidEnumValueException.
				while(payload.length > index){
					DirectExecutionDataType dataType= DirectExecutionDataType.getByValue(payload[index]);
					index++;
					byte[] data = ByteArrayUtils.readBytes(payload, index, dataType.getLength());
					index += dataType.getLength();
					deviceSpecificData.add(new DirectExecutionData(dataType, data));
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException("UnconditionalSwitch has invalid payload length", ex);
		}
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#getRawFrameData()
	 */
	@Override
	public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
		// Writes the application header first, then the same payload bytes that getPayload
		// returns.
		ByteBuffer bb = getHeader().getRawHeaderData();
		byte[] payload = ByteArrayUtils.getUsedData(generatePayload());
		bb.put(payload);
		return bb;
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#toString()
	 */
	@Override
	public String toString() {
		return String.format("DirectExecutionFrame : %s", getHeader());
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.protocol.hmip.mac.MacFrame#getFrameType()
	 */
	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND;
	}
	
	protected ByteBuffer generatePayload() throws InvalidParameterLengthException{
		// A full start command needs 2 + 1 + 2 + 2 = 7 bytes. Device-specific data beyond 40 bytes
		// makes put throw BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(40);
		bb.put(actionType.getValue());
		bb.put(channelNumber);
		if(actionType == DirectExecutionActionType.EXECUTION_START){
			bb.put(level);
			// Parsing gives the first two bytes after the level to timeSpan, so onTime reads back
			// as onTime only when timeSpan is also set.
			if(timeSpan != null) bb.put(timeSpan.getSerialData());
			if(onTime != null) bb.put(onTime.getSerialData());
		}else if(actionType == DirectExecutionActionType.SET_WEEK_PROGRAM_TARGET_CHANNEL_LOCK 
				|| (actionType.getValue() >= DirectExecutionActionType.THERMOSTATIC_RADIATOR_VALVE.getValue() 
				&& actionType.getValue() <= DirectExecutionActionType.DEVICE_SPECIFIC_F.getValue())){
			if(deviceSpecificData != null){
				for(DirectExecutionData directExecution : deviceSpecificData){
					bb.put(directExecution.getType().getValue());
					bb.put(directExecution.getCommandData());
				}
			}
		}
		return bb;
	}
}
