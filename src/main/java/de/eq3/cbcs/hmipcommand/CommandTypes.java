package de.eq3.cbcs.hmipcommand;

/**
 * enum describing the available commands to be executed on the communication
 * adapter / access point
 *
 *
 */
public enum CommandTypes {
	PERSISTENCE_DEVICE, // Command for writing a new state into persist
	OBJECT_MODEL_COMMAND, // field access command to change field in backend
	HM_SET_DEFAULT_IP, // set the default HomeMatic IP address for the
						// coprocessor
	HM_GET_DEFAULT_IP, // get the default HomeMatic IP address of the coprocessor
	HM_GET_INCLUSION_DATA, // get inclusion data of the device for pairing
	HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY,
	HM_SEND_PROTOCOL_FRAME, // send a HomeMatic protocol frame
	HM_ADD_LINK_PARTNER, // add link partner command
	HM_REMOVE_LINK_PARTNER, // remove link partner command
	HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET, // delete all data of the access
												// point coprocessor
	HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE, // get current duty cycle
												// information of the HM
												// protocol
	HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL, // Packaging the sendFrame with an
												// CoPro In and Out package. This
												// command can only be send in
												// the HmAppState "WaitingForOtauRemoteDeviceDiscovery state"
												// sending frames on
												// OTAU interval
	HM_CANCEL_OTAU_INTERVAL, // command to cancel the OTAU interval
	HM_ACCESSPOINT_DISCONNECT
}
