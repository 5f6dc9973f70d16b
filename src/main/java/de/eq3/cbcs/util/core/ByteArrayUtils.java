package de.eq3.cbcs.util.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Helpers for byte arrays as they are used in frames. Device IDs and addresses
 * are written as hex strings in upper case, without separators.
 */
public final class ByteArrayUtils
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteArrayUtils()
	{
	}

	/**
	 * Reads <code>length</code> bytes from <code>offset</code> on.
	 *
	 * @throws InvalidParameterLengthException
	 *             if the data ends before
	 */
	public static byte[] readBytes(byte[] data, int offset, int length) throws InvalidParameterLengthException
	{
		if (data == null || offset < 0 || length < 0 || offset + length > data.length)
		{
			throw new InvalidParameterLengthException("Cannot read " + length + " bytes at offset " + offset + " of "
				+ (data == null ? "no data" : data.length + " bytes"));
		}
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * Reads an unsigned big-endian integer of <code>length</code> bytes (at
	 * most 4) from <code>offset</code> on.
	 *
	 * @throws InvalidParameterLengthException
	 *             if the data ends before or the length exceeds 4 bytes
	 */
	public static int readInt(byte[] data, int offset, int length) throws InvalidParameterLengthException
	{
		if (length > 4)
		{
			throw new InvalidParameterLengthException("An integer has at most 4 bytes, not " + length);
		}
		int value = 0;
		for (byte b : readBytes(data, offset, length))
		{
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Reads all bytes from <code>offset</code> on; an empty array if there are
	 * none.
	 */
	public static byte[] readToEnd(byte[] data, int offset)
	{
		return offset >= data.length ? new byte[0] : Arrays.copyOfRange(data, offset, data.length);
	}

	/**
	 * @throws InvalidParameterLengthException
	 *             if <code>data</code> is null or has not the expected length
	 */
	public static void validateParameterLength(byte[] data, int expectedLength, String parameterName)
		throws InvalidParameterLengthException
	{
		if (data == null || data.length != expectedLength)
		{
			throw new InvalidParameterLengthException(parameterName + " must have " + expectedLength + " bytes, not "
				+ (data == null ? "null" : data.length));
		}
	}

	/**
	 * @return the bytes written into the buffer, from 0 to its position
	 */
	public static byte[] getUsedData(ByteBuffer buffer)
	{
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * @return the lowest <code>length</code> bytes of the value, big-endian
	 */
	public static byte[] getBytes(int value, int length)
	{
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--)
		{
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}

	/**
	 * @param hexString
	 *            hex digits, two per byte, in upper or lower case
	 * @return the bytes the hex string stands for
	 * @throws IllegalArgumentException
	 *             if the string is no hex string
	 */
	public static byte[] getBytes(String hexString)
	{
		if (hexString.length() % 2 != 0)
		{
			throw new IllegalArgumentException("Odd number of hex digits: " + hexString);
		}
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(hexString.charAt(2 * i), 16);
			int low = Character.digit(hexString.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
			{
				throw new IllegalArgumentException("No hex string: " + hexString);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * @return the bytes as upper-case hex digits without separators
	 */
	public static String getHexString(byte[] data)
	{
		StringBuilder builder = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return builder.toString();
	}

	/**
	 * @return a key as it is printed for people: hex digits in groups of four,
	 *         separated by "-"
	 */
	public static String convertBytesToKeysString(byte[] key)
	{
		String hex = getHexString(key);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 4)
		{
			if (i > 0)
			{
				builder.append('-');
			}
			builder.append(hex, i, Math.min(i + 4, hex.length()));
		}
		return builder.toString();
	}
}
