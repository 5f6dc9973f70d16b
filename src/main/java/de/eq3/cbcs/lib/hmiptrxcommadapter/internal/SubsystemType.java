/*
 * Holds the one-byte identifiers written as the first byte of each frame and passed to SubSystem;
 * the private constructor prevents instances.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

public class SubsystemType {

	public static final byte BOOTLOADER = 0x00;
	public static final byte TRXADAPTER = 0x01;
	public static final byte HMIP_STACK = 0x02;
	public static final byte LOW_LEVEL_MAC = 0x03;
	public static final byte LOW_LEVEL_MAC_WIRED = 0x07;
	public static final byte COMMON =(byte) 0xFE;
	
	public static final byte SUBSYSTEM_NOT_AVAILABLE = (byte) 0xFF;

	
	private SubsystemType() { }
}
