/*
 * Collects the command bytes of the TRX adapter subsystem: the codes placed after the sequence
 * byte of outgoing frames, and the RESPONSE and DUTY_CYCLE_EVNET codes that
 * TRXAdapter.handleMessage switches on.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

public class TRXAdapterCommand {

	public static final byte GET_VERSION = 0x02;
	public static final byte GET_DUTY_CYCLE = 0x03;
	public static final byte RESPONSE = 0x04;
	public static final byte SET_DATARATE = 0x05;
	public static final byte DUTY_CYCLE_EVNET = 0x06;
	public static final byte SET_DUTY_CYCLE_LIMIT = 0x07;
	public static final byte FACTORY_RESET = 0x08;
	public static final byte GET_MCU_TYPE = 0x09;
	
	/**
	 * Values from 0x80 up exceed the byte range and need a cast, so they are stored as negative
	 * numbers; 0xA0, for instance, is -96 as a Java byte.
	 */
	public static final byte EMC_TOOL_SET_SYNCWORD 		= (byte) 0xA0;
	public static final byte EMC_TOOL_SET_TX_POWER 		= (byte) 0xA1;
	public static final byte EMC_TOOL_SET_DATA_RATE 	= (byte) 0xA2;
	public static final byte EMC_TOOL_SET_RX_MODE		= (byte) 0xA3;
	public static final byte EMC_TOOL_SET_EMC_TOOL_MODE	= (byte) 0xA4;
	
	
	public static final byte EMC_MODE_TX_CW_868 			= (byte) 0xB0;
	public static final byte EMC_MODE_TX_CW_869			 	= (byte) 0xB1;
	public static final byte EMC_MODE_TX_RANDOM_868_10K  	= (byte) 0xB2;
	public static final byte EMC_MODE_TX_RANDOM_869_10K  	= (byte) 0xB3;
	public static final byte EMC_MODE_TX_RANDOM_868_100K 	= (byte) 0xB4;
	public static final byte EMC_MODE_TX_RANDOM_869_50K  	= (byte) 0xB5;

	public static final byte EMC_MODE_868_10K  	= (byte) 0xB6;
	public static final byte EMC_MODE_869_10K  	= (byte) 0xB7;
	public static final byte EMC_MODE_868_100K 	= (byte) 0xB8;
	public static final byte EMC_MODE_869_50K  	= (byte) 0xB9;

		 
	/**
	 * These three codes are sent by enterProductionMode, setTestStatus and getTestStatus.
	 */
	public static final byte ENTER_PRODUCTION_MODE	= (byte) 0xD0;
	public static final byte SET_TEST_STATUS		= (byte) 0xD1;
	public static final byte GET_TEST_STATUS		= (byte) 0xD2;
	
	
	/**
	 * The private constructor prevents instances, since the class only holds constants.
	 */
	private TRXAdapterCommand() { }
}
