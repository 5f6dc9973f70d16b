/*
 * Converts a HomeMatic IP time info payload between bytes and fields, keyed by its first byte.
 * Type 0 carries a packed date and time. Type 1 carries eight bytes of time master request data,
 * parsed and written by TimeMasterRequestData. Other types keep only the type byte.
 * setTimeInfoToCurrentTime fills the date fields from a calendar, and generatePayload, shared by
 * getPayload and getRawFrameData, packs them back in the layout setPayload reads.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

/**
 * The Class TimeInfoFrame.
 */
@SuppressWarnings("javadoc")
public class TimeInfoFrame extends MacFrame {

	/**
	 * The third date byte holds the weekday in its top three bits and the day of the month in its
	 * low five. For example, 0x65 means weekday 3, day 5.
	 */
	private static final byte DAY_OF_THE_WEEK = (byte) 0xE0;
	private static final byte DAY_OF_THE_MONTH = (byte) 0x1F;

	private byte timeInfoType;
	private int year;
	private byte month;
	private byte dayOfTheWeek;
	private byte dayOfTheMonth;
	private byte hour;
	private byte minute;
	private byte second;

	private TimeMasterRequestData requestData;

	public TimeInfoFrame(ApplicationHeader header) {
		super(header);
	}

	public byte getTimeInfoType() {
		return timeInfoType;
	}

	public int getYear() {
		return year;
	}

	public byte getMonth() {
		return month;
	}

	public byte getDayOfTheWeek() {
		return dayOfTheWeek;
	}

	public byte getDayOfTheMonth() {
		return dayOfTheMonth;
	}

	public byte getHour() {
		return hour;
	}

	public byte getMinute() {
		return minute;
	}

	public byte getSecond() {
		return second;
	}

	public TimeMasterRequestData getRequestData() {
		return requestData;
	}

	@Override
	public byte[] getPayload() throws InvalidParameterLengthException {
		return ByteArrayUtils.getUsedData(generatePayload());
	}

	@Override
	public void setPayload(byte[] payload) throws InvalidEnumValueException,
			InvalidParameterLengthException {
		int index = 0;

		try {
			this.timeInfoType = payload[index];
			index++;
			switch (this.timeInfoType) {

				case 0:
					// The year byte is an offset from 2000, added as a signed byte, so 24 gives
					// 2024.
					this.year = 2000 + payload[index];
					index++;
					this.month = payload[index];
					index++;
					// Masking with 0xFF after int promotion keeps the shift from copying the sign
					// bit. For 0xE5 this yields 7, not -1.
					this.dayOfTheWeek = (byte) (((payload[index] & DAY_OF_THE_WEEK) & 0xFF) >> 5);
					this.dayOfTheMonth = (byte) (payload[index] & DAY_OF_THE_MONTH);
					index++;
					this.hour = payload[index];
					index++;
					this.minute = payload[index];
					index++;
					this.second = payload[index];
					index++;
					break;

				case 1:
					// Reads eight bytes starting at index. A short payload surfaces as
					// InvalidParameterLengthException through the catch below.
					this.requestData = new TimeMasterRequestData(payload, index);
					break;

				default:
					break;
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException(
					"TimeInfoFrame has invalid payload length", ex);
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

		String result = "TimeInfoFrame [timeInfoType=" + this.timeInfoType;
		if (this.timeInfoType == 0x00) {
			result += ", Date=" + this.dayOfTheMonth + "." + this.month + "."
					+ this.year + " " + ", dayOfTheWeek=" + this.dayOfTheWeek
					+ ", Time=" + this.hour + ":" + this.minute + ":"
					+ this.second + "]";
		}

		return result;
	}

	@Override
	public HomeMaticIPFrameType getFrameType() {
		return HomeMaticIPFrameType.HMIP_APP_TIME_INFO;
	}

	/**
	 * Sets the time info from the given calendar.
	 */
	public void setTimeInfoToCurrentTime(GregorianCalendar calendar) {
		// timeInfoType is left unchanged, so generatePayload writes these fields only while it is
		// 0, its default.
		this.year = calendar.get(GregorianCalendar.YEAR);
		// Calendar months count from 0, hence the increment: January becomes 1.
		this.month = (byte) calendar.get(GregorianCalendar.MONTH);
		this.month++;
		this.dayOfTheMonth = (byte) calendar.get(GregorianCalendar.DAY_OF_MONTH);
		// Calendar weekdays run from 1 (Sunday) to 7. Decrementing gives 0 for Sunday through 6,
		// which fits the three weekday bits.
		this.dayOfTheWeek = (byte) calendar.get(GregorianCalendar.DAY_OF_WEEK);
		this.dayOfTheWeek--;
		this.hour = (byte) calendar.get(GregorianCalendar.HOUR_OF_DAY);
		this.minute = (byte) calendar.get(GregorianCalendar.MINUTE);
		this.second = (byte) calendar.get(GregorianCalendar.SECOND);
	}

	protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
		ByteBuffer bb = ByteBuffer.allocate(40);

		bb.put(this.timeInfoType);

		if (this.timeInfoType == (byte) 0x00) {
			bb.put((byte) (this.year - 2000));
			bb.put(this.month);
			// Weekday 3 and day 5 pack to 0x65.
			byte tempValue = (byte) (this.dayOfTheWeek << 5);
			tempValue |= this.dayOfTheMonth;
			bb.put(tempValue);
			bb.put(this.hour);
			bb.put(this.minute);
			bb.put(this.second);
		} else if (this.timeInfoType == (byte) 0x01) {
			// requestData is assigned only by setPayload with type 1.
			bb.put(this.requestData.getBytes());
		}
		return bb;
	}
}
