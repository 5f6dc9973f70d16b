package de.eq3.cbcs.firmware.common.intern;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Parses and writes the numbers of the JSON firmware format: hex strings with
 * the prefix "0x", or decimal strings.
 */
public final class ParsingUtils {

  private static final String HEX_PREFIX = "0x";

  private ParsingUtils() {
  }

  /**
   * @param value "0x" followed by at most 8 hex digits, or a decimal number
   * @return the value
   * @throws InvalidParameterLengthException if the value is empty or has more digits than an int holds
   */
  public static int getIntegerValue(String value) throws InvalidParameterLengthException {
    if (value == null) {
      throw new InvalidParameterLengthException("Missing number");
    }
    try {
      if (value.toLowerCase().startsWith(HEX_PREFIX)) {
        String digits = value.substring(HEX_PREFIX.length());
        if (digits.isEmpty() || digits.length() > 8) {
          throw new InvalidParameterLengthException("Hex number must have 1 to 8 digits: " + value);
        }
        return (int) Long.parseLong(digits, 16);
      }
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new InvalidParameterLengthException("Not a number: " + value, e);
    }
  }

  /**
   * @return "0x" and the value in bitWidth / 4 hex digits, with leading zeros
   */
  public static String getHexStringWithPefix(int value, int bitWidth) {
    long mask = (1L << bitWidth) - 1;
    return HEX_PREFIX + String.format("%0" + (bitWidth / 4) + "X", value & mask);
  }
}
