package de.eq3.cbcs.protocol.hmip.application;

public enum ServiceType {
	REQUEST_DEVICE_INFO(0x00, 0x01),					// request device Info
	REPORT_DEVICE_INFO(0x01),		// report device Info
	REPORT_DEVICE_INFO_WITH_SGTIN(0x02),		// report device Info with SGTIN
	EMC_COMMAND(0x03),										// EMC-Command
	EMC_DATA(0x04),											// EMC-Data
	REQUEST_TIME(0x05),										// Request Time
	REQUEST_STATISTICS(0x06,0x07), 					// Request Statistics
	REPORT_STATISTICS(0x07),							// Report Statistics
	EXECUTE_TEST_STEP(0x80, 0x81),					// execute test step
	REPORT_TEST_RESULT(0x81),							// report test result
	SET_TESTSTATUS(0x82,0x83),									// set Teststatus
	REPORT_TESTSTATUS(0x83),								// report Teststatus
	REQUEST_TESTSTATUS(0x84,0x83),								// request Teststatus
	INVALID_OR_UNKNOWN(0xFF);
	private final byte value;
	private final byte acknowledgmentValue;
	private ServiceType(int value,int acknowledgmentValue) {
		this.value = (byte) value;
		this.acknowledgmentValue = (byte) acknowledgmentValue;
	}
	private ServiceType(int value) {
		this.value = (byte) value;
		this.acknowledgmentValue= (byte)-1;
	}
	
	public static ServiceType getByValue(int value) {
		byte bitMask = (byte)0x8F;
		for (ServiceType contentType : ServiceType.values()) {
			if (contentType.getValue() == (value&bitMask)) {
				return contentType;
			}
		}
		return INVALID_OR_UNKNOWN;
	}

	public byte getValue() {
		return value;
	}
	
	public byte getAckValue(){
		return this.acknowledgmentValue;
	}
	
	public boolean isAcknowledgment(ServiceType serviceType) {
		return this.acknowledgmentValue == serviceType.getValue();
	}

}
