/*
 * Handles frames for the common subsystem, subsystem byte -2: identify events announced by the
 * transceiver, responses to the common commands, and the sending of those commands without
 * payload. An identify event carries a name string, which must equal one of the five identify
 * strings in CommonCommand before it is passed to the identify listeners together with the access
 * point id. A response reaches the response listeners only if its sequence number matches this
 * subsystem's counter in CommunicationData and the last sent command is for this subsystem. Its
 * payload is read according to the command byte at index 2 of that sent message.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Common subsystem command definitions.
 * 
 */
public class CommonSubsystem extends SubSystem {

    /**
     * Constructor.
     */
    public CommonSubsystem() {
        super((byte) -2);
    }

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CommonSubsystem.class);

    /**
     * Identify listeners are kept in a HashSet, so adding the same listener twice registers it
     * once; every access synchronizes on the set.
     */
    Set<IIdentifyEventListener> identifyListenerSet = new HashSet<IIdentifyEventListener>();

    @Override
    public void handleMessage(ByteBuffer message, CommunicationData commData) {
	byte sequenceNumber = message.get();
	byte command = message.get();
	switch (command) {
	case CommonCommand.IDENTIFY_EVENT:
	    logger.debug("Identify event");
	    // The rest of the frame after the sequence number and command is copied into its own array
	    // and decoded with the platform default charset; any trailing byte makes the string differ
	    // from every known name.
	    ByteBuffer temp = ByteBuffer.allocate(message.remaining());
	    temp.put(message);
	    String identifyString = new String(temp.array());
	    // Only exact matches are forwarded; any other string, an empty one included, is logged as
	    // an error and no listener is called.
	    if(identifyString.equals(CommonCommand.identifyStringBootloader) ||
	       identifyString.equals(CommonCommand.identifyStringApplication) ||
	       identifyString.equals(CommonCommand.identifyStringDualApplication) ||
	       identifyString.equals(CommonCommand.identifyStringHmIPWBootloader) ||
	       identifyString.equals(CommonCommand.identifyStringHmIPWApplication) ){
		if (logger.isDebugEnabled())
		    logger.debug("identify message: " + identifyString);
		fireIdentifyEvent(commData.getAccessPointId(), identifyString );
	    }else
		logger.error("wrong identify message" + identifyString);
	    break;
	case CommonCommand.RESPONSE:
	    synchronized (responselistenerList) {
		// Without response listeners, the response code and payload are never read.
		if (responselistenerList.size() > 0) {
		    HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), commData.getTransactionID());
		    // A response whose sequence number doesn't match, or that answers another subsystem's
		    // command, is dropped without notifying any listener.
		    if (sequenceNumber == commData.getSequenceCounter(this).getCounter() && commData.getCommand().getSubsystem() == getSubsystemType()) {
			byte responseCode = message.get();
			switch (responseCode) {
			case 1: // ack
			    response.setResponsetype(HMIPTRXResponseType.ACK);
			    
			    // commandSuccess stays false unless the response is an ACK whose payload parses;
			    // error reasons are set only while debug logging is enabled.
			    if(parsResponseData(message, response, commData))
				response.setCommandSuccess(true);
			    else
				if (logger.isDebugEnabled())
				    response.setErrorReason("Parsing response data failed");
			    
			    break;
			case 0: // error
			    response.setResponsetype(HMIPTRXResponseType.ERROR);
			    if (logger.isDebugEnabled())
				response.setErrorReason("CommonCommand response error");
			    break;
			case 3: // wrong input
			    response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
			    if (logger.isDebugEnabled()){
				response.setErrorReason("Bootloader response input wrong");
			    }
			    break;
			case 2: // busy
			    response.setResponsetype(HMIPTRXResponseType.BUSY);
			    if (logger.isDebugEnabled()){
				response.setErrorReason("Bootloader response busy");
			    }
			    response.setBusy(true);
			    break;
			default:
			    response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
			    if (logger.isDebugEnabled()){
				response.setErrorReason("Bootloader response unknown response code");
			    }    
			    break;

			}

			for (IResponseListener listener : responselistenerList) {
			    listener.responseReceived(response);
			}
		    }
		}
	    }
	    
	    break;
	default:
	    logger.warn("Unknown command");
	    break;
	}
    }
    
    /**
     * parse response data
     * @param responseData
     * @param response
     * @param commData
     */
    private boolean parsResponseData(ByteBuffer responseData, HMIPTRXCommAdapterResponse response, CommunicationData commData){
	// byte 2 of the sent message holds the command
	switch(commData.getCommand().getMessage().get(2)){
	case CommonCommand.GET_SGTIN:
	    // the SGTIN is 12 bytes long
	    if(responseData.remaining()==12){
		ByteBuffer temp = ByteBuffer.allocate(responseData.remaining());
		temp.put(responseData);
		response.setResponsedata(temp.array());
	    }
	    else{
		logger.debug("expected 12 bytes but was "+responseData.remaining()+"bytes");
		return false;
	    }
	    break;
	case CommonCommand.GET_IDENTIFY:
	    // GET_IDENTIFY accepts any non-empty payload as the identify string; an empty payload
	    // counts as a failed ACK.
	    if(responseData.hasRemaining()){
		ByteBuffer temp = ByteBuffer.allocate(responseData.remaining());
		temp.put(responseData);
		String identifySring = new String(temp.array());
		response.setResponsedata(identifySring);
	    }else
		return false;
	    break;
	// A command with no payload to read, such as START_BOOTLOADER, succeeds without response data.
	default: return true;
	}
	return true;
    }
    
    /**
     * Get global SGTIN
     * @param commData
     * @throws Exception
     */
    public void getSGTIN(CommunicationData commData) throws Exception{
	sendDatalessCommand(CommonCommand.GET_SGTIN, commData );
    }
    
    /**
     * Switch TRX into bootloader modus
     * @param commData
     * @throws Exception
     */
    public void startBootloader(CommunicationData commData) throws Exception{
	sendDatalessCommand(CommonCommand.START_BOOTLOADER, commData );
    }
    
    /**
     * Request actual identify string
     * @throws Exception
     */
    public void getIdentify(CommunicationData commData) throws Exception{
	sendDatalessCommand(CommonCommand.GET_IDENTIFY, commData );
    }
    /**
     * Switch TRX into application modus
     * @param commData
     * @throws Exception
     */
    public void StartApplication(CommunicationData commData) throws Exception{
	sendDatalessCommand(CommonCommand.START_APPLICATION, commData );
    }
    
    public void addIdentifyReceivedListener(IIdentifyEventListener listener){
	synchronized (identifyListenerSet) {
	    identifyListenerSet.add(listener);
	}
    }

    public void removeIdentifyReceivedListener(IIdentifyEventListener listener){
	synchronized (identifyListenerSet) {
	    identifyListenerSet.remove(listener);
	}
    }
    
    /**
     * 
     * @param accessPointId
     * @param identifyString
     */
    private void fireIdentifyEvent(String accessPointId, String identifyString){
	// The set stays locked while the listeners run, so add and remove calls from other threads
	// wait until every listener has returned. A listener that changes the set from inside
	// IdentifyReceived modifies it during iteration, and the HashSet iterator rejects that with
	// ConcurrentModificationException.
	synchronized (identifyListenerSet) {
	    for(IIdentifyEventListener listener : identifyListenerSet){
		listener.IdentifyReceived(accessPointId, identifyString);
	    }
	}
    }
}
