/*
 * Holds a firmware version as three integers, built either from separate values or from one packed
 * int, and orders versions by major, then minor, then patch. The string form joins the three with
 * dots.
 */
package de.eq3.cbcs.util.core;

/**
 * An immutable firmware version major.minor.patch. Packed into an int it reads
 * major &lt;&lt; 16 | minor &lt;&lt; 8 | patch.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion>
{
	private final int major;
	private final int minor;
	private final int patch;

	public FirmwareVersion(int major, int minor, int patch)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public FirmwareVersion(int packedVersion)
	{
		// Each part is one byte taken after the shift, so bits above the lowest 24 are dropped;
		// for example 0x010203 unpacks to 1.2.3.
		this((packedVersion >> 16) & 0xFF, (packedVersion >> 8) & 0xFF, packedVersion & 0xFF);
	}

	public int getMajor()
	{
		return major;
	}

	public int getMinor()
	{
		return minor;
	}

	public int getPatch()
	{
		return patch;
	}

	@Override
	public int compareTo(FirmwareVersion other)
	{
		// A later part decides only when all earlier parts are equal, so 2.0.0 sorts after 1.9.9.
		if (major != other.major)
		{
			return Integer.compare(major, other.major);
		}
		if (minor != other.minor)
		{
			return Integer.compare(minor, other.minor);
		}
		return Integer.compare(patch, other.patch);
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + patch;
	}
}
