package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

public interface KeyServerInterfaceDefinition {
	
	public static final String ACCESS_POINT_ID = "accessPointID";
	public static final String ACCESS_POINT_NONCE = "accessPointNonce";
	public static final String JOINING_DEVICE_ID = "joiningDeviceID";
	public static final String JOINING_DEVICE_NONCE = "joiningDeviceNonce";
	public static final String JOINING_DEVICE_MIC = "joiningDeviceMIC";
	public static final String NETWORK_KEY_ENCRYPTED = "networkKeyEncrypted";
	public static final String NETWORK_KEY_MIC = "networkKeyMIC";
	public static final String JOINING_DEVICE_FIRMWARE_VERSION = "joiningDeviceFirmwareVersion";
	
	/**
	 * Executes the key server communication
	 * 
	 * @param accessPointID id of the owning AP
	 * @param accessPointNonce AP nonce
	 * @param sgtin SGTIN/joining device ID
	 * @param jdNonce JD nonce
	 * @param jdMIC JD MIC
	 * @param deviceKeyEnc Encrypted network key
	 * @param deviceKeyMIC Network key MIC
	 * @param firmwareVersion the device's firmware version
	 * @param requestDTO the original inclusion request DTO
	 */
	public void execute(String accessPointID, byte[] accessPointNonce,
			byte[] sgtin, byte[] jdNonce, byte[] jdMIC, byte[] deviceKeyEnc,
			byte[] deviceKeyMIC, int firmwareVersion, InclusionKeyServerRequestDTO requestDTO);

}
