package de.eq3.cbcs.protocol.hmip.application;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time master request data: UTC offsets and daylight saving switching rules.
 * 
 */
public class TimeMasterRequestData {

	/**
	 * Selects week of the month for normal time switch. Possible values: <br>
	 * 1: First week ... 5: Last week
	 */
	private static final byte WEEK_OF_MONTH = 0x70;
	/**
	 * Selects the month for normal time switch. Possible values: <br>
	 * 1 ... 12 (January ... December)
	 */
	private static final byte MONTH = 0x0F;
	/**
	 * Selects the day of the week for normal time switch. Possible values: <br>
	 * 0 ... 6 (Sunday ... Saturday)
	 */
	private static final byte DAY_OF_WEEK = 0x07;

	private final byte utcOffset;
	private final byte weekOfMonth;
	private final byte month;
	private final byte dayOfWeek;
	private final byte time;
	private final byte dstUTCOffset;
	private final byte dstWeekOfMonth;
	private final byte dstMonth;
	private final byte dstDayOfWeek;
	private final byte dstTime;

	public TimeMasterRequestData(byte utcOffset, byte weekOfMonth,
			byte month, byte dayOfWeek, byte time, byte dstUTCOffset,
			byte dstWeekOfMonth, byte dstMonth, byte dstDayOfWeek,
			byte dstTime) {
		this.utcOffset = utcOffset;
		this.weekOfMonth = weekOfMonth;
		this.month = month;
		this.dayOfWeek = dayOfWeek;
		this.time = time;
		this.dstUTCOffset = dstUTCOffset;
		this.dstWeekOfMonth = dstWeekOfMonth;
		this.dstMonth = dstMonth;
		this.dstDayOfWeek = dstDayOfWeek;
		this.dstTime = dstTime;
	}

	public TimeMasterRequestData(byte[] payload, int index) {

		this.utcOffset = sevenBitSignedIntToByte(payload[index]);
		index++;
		this.weekOfMonth = (byte) ((payload[index] & WEEK_OF_MONTH) >> 4);
		this.month = (byte) (payload[index] & MONTH);
		index++;
		this.dayOfWeek = (byte) (payload[index] & DAY_OF_WEEK);
		index++;
		this.time = payload[index];
		index++;
		this.dstUTCOffset = sevenBitSignedIntToByte(payload[index]);
		index++;
		this.dstWeekOfMonth = (byte) ((payload[index] & WEEK_OF_MONTH) >> 4);
		this.dstMonth = (byte) (payload[index] & MONTH);
		index++;
		this.dstDayOfWeek = (byte) (payload[index] & DAY_OF_WEEK);
		index++;
		this.dstTime = payload[index];
		index++;
	}

	/**
	 * Seven bit signed int to byte.
	 *
	 * @param value
	 *            the value
	 * @return the byte
	 */
	private byte sevenBitSignedIntToByte(byte value) {
		if ((value & 0x40) != 0) {
			value |= 0x80;
		}
		return value;
	}

	/**
	 * Gets the utc offset.
	 *
	 * @return the utc offset
	 */
	public byte getUTCOffset() {
		return this.utcOffset;
	}

	/**
	 * Gets the week of month.
	 *
	 * @return the week of month
	 */
	public byte getWeekOfMonth() {
		return this.weekOfMonth;
	}

	/**
	 * Gets the month.
	 *
	 * @return the month
	 */
	public byte getMonth() {
		return this.month;
	}

	/**
	 * Gets the day of week.
	 *
	 * @return the day of week
	 */
	public byte getDayOfWeek() {
		return this.dayOfWeek;
	}

	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	public byte getTime() {
		return this.time;
	}

	/**
	 * Gets the dst utc offset.
	 *
	 * @return the dst utc offset
	 */
	public byte getDstUTCOffset() {
		return this.dstUTCOffset;
	}

	/**
	 * Gets the dst week of month.
	 *
	 * @return the dst week of month
	 */
	public byte getDstWeekOfMonth() {
		return this.dstWeekOfMonth;
	}

	/**
	 * Gets the dst month.
	 *
	 * @return the dst month
	 */
	public byte getDstMonth() {
		return this.dstMonth;
	}

	/**
	 * Gets the dst day of week.
	 *
	 * @return the dst day of week
	 */
	public byte getDstDayOfWeek() {
		return this.dstDayOfWeek;
	}

	/**
	 * Gets the dst time.
	 *
	 * @return the dst time
	 */
	public byte getDstTime() {
		return this.dstTime;
	}

	/**
	 * Gets the bytes.
	 *
	 * @return the bytes
	 */
	public byte[] getBytes() {

		byte[] result = new byte[8];

		result[0] = this.utcOffset;
		result[1] = (byte) (this.weekOfMonth << 4);
		result[1] |= this.month;
		result[2] = this.dayOfWeek;
		result[3] = this.time;
		result[4] = this.dstUTCOffset;
		result[5] = (byte) (this.dstWeekOfMonth << 4);
		result[5] |= this.dstMonth;
		result[6] = this.dstDayOfWeek;
		result[7] = this.dstTime;

		return result;
	}

	/**
	 * Gets the local time.
	 *
	 * @return the local time
	 */
	public GregorianCalendar getCurrentLocalTime() {

		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

		return getLocalTime(calendar);
	}

	/**
	 * Gets the local time.
	 *
	 * @param calendar
	 *            the calendar
	 * @return the local time
	 */
	public GregorianCalendar getLocalTime(GregorianCalendar calendar) {
		if (isDateDaylightSaving(calendar)) {
			calendar.add(GregorianCalendar.MINUTE, this.dstUTCOffset * 15);
		} else {
			calendar.add(GregorianCalendar.MINUTE, this.utcOffset * 15);
		}
		return calendar;
	}

	/**
	 * Checks if is dst.
	 * 
	 *
	 * @param calendar
	 *            the calendar
	 * @return true, if is dst
	 */
	private boolean isDateDaylightSaving(GregorianCalendar calendar) {

		GregorianCalendar firstDayOfMonth =
				new GregorianCalendar(TimeZone.getTimeZone("UTC"));

		int calendarMonth = calendar.get(GregorianCalendar.MONTH) + 1;
		int calendarTime = calendar.get(GregorianCalendar.HOUR_OF_DAY) * 4
				+ calendar.get(GregorianCalendar.MINUTE) / 15;
		int calendarDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);

		firstDayOfMonth.set(calendar.get(GregorianCalendar.YEAR),
				calendar.get(GregorianCalendar.MONTH), 1);
		int firstWeekDayOfMonth = firstDayOfMonth
				.get(GregorianCalendar.DAY_OF_WEEK);
		firstWeekDayOfMonth--; // Java's day of week (1 = Sunday) to 0-based

		if (this.dstMonth > this.month) {
			if (calendarMonth <= this.dstMonth && calendarMonth >= this.month) {

				if (calendarMonth == this.dstMonth) {
					int switchingDay = 1;

					if (this.dstWeekOfMonth == 0x05) {
						switchingDay = firstDayOfMonth
								.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

						int lastWeekDayInMonth = (firstWeekDayOfMonth
								+ switchingDay - 1) % 7;
						switchingDay -= (7 + lastWeekDayInMonth - this.dstDayOfWeek) % 7;
					} else {

						switchingDay += (7 * (this.dstWeekOfMonth - 1));
						switchingDay += (7 + this.dstDayOfWeek - firstWeekDayOfMonth) % 7;
					}
					if (calendarDay < switchingDay) {
						return false;
					} else if (calendarDay == switchingDay) {
						return calendarTime >= this.dstTime;
					} else {
						return true;
					}
				} else if (calendarMonth == this.month) {

					int switchingDay = 1;

					if (this.weekOfMonth == 0x05) {
						switchingDay = firstDayOfMonth
								.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

						int lastWeekDayInMonth = (firstWeekDayOfMonth
								+ switchingDay - 1) % 7;
						switchingDay -= (7 + lastWeekDayInMonth - this.dayOfWeek) % 7;
					} else {

						switchingDay += (7 * (this.weekOfMonth - 1));
						switchingDay += (7 + this.dayOfWeek - firstWeekDayOfMonth) % 7;
					}
					if (calendarDay < switchingDay) {
						return true;
					} else if (calendarDay == switchingDay) {
						return calendarTime < this.time;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else if (this.dstMonth == this.month) {
			return false;
		} else {
			if (calendarMonth >= this.dstMonth && calendarMonth <= this.month) {
				if (calendarMonth == this.dstMonth) {
					int switchingDay = 1;
					if (this.dstWeekOfMonth == 0x05) {
						switchingDay = firstDayOfMonth
								.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

						int lastWeekDayInMonth = (firstWeekDayOfMonth
								+ switchingDay - 1) % 7;
						switchingDay -= (7 + lastWeekDayInMonth - this.dstDayOfWeek) % 7;
					} else {

						switchingDay += (7 * (this.dstWeekOfMonth - 1));
						switchingDay += (7 + this.dstDayOfWeek - firstWeekDayOfMonth) % 7;

					}
					if (calendarDay > switchingDay) {
						return true;
					} else if (calendarDay == switchingDay) {
						return calendarTime >= this.dstTime;
					} else {
						return false;
					}
				} else if (calendarMonth == this.month) {
					int switchingDay = 1;
					if (this.weekOfMonth == 0x05) {
						switchingDay = firstDayOfMonth
								.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

						int lastWeekDayInMonth = (firstWeekDayOfMonth
								+ switchingDay - 1) % 7;
						switchingDay -= (7 + lastWeekDayInMonth - this.dayOfWeek) % 7;
					} else {

						switchingDay += (7 * (this.weekOfMonth - 1));
						switchingDay += (7 + this.dayOfWeek - firstWeekDayOfMonth) % 7;
					}
					if (calendarDay < switchingDay) {
						return true;
					} else if (calendarDay == switchingDay) {
						return calendarTime < this.time;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
	}
}
