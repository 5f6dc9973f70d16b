/*
 * Handles frames for the bootloader subsystem, subsystem byte 0. It turns incoming response frames
 * into HMIPTRXCommAdapterResponse objects for the registered response listeners, and it builds
 * outgoing version-request and firmware-update frames. A response is accepted only when its
 * sequence number matches this subsystem's counter in the shared CommunicationData and the last
 * sent command belongs to this subsystem. Each answer is therefore paired with the command stored
 * in that CommunicationData. The response payload is read according to the command byte that
 * command's message buffer still holds.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;

/**
 * Bootloader subsystem command definitions.
 * 
 */
public class Bootloader extends SubSystem {

    /**
     * Constructor.
     */
    public Bootloader() {
        super((byte) 0);
    }

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(Bootloader.class);

    IIdentifyEventListener identifyListener;

    
    @Override
    public void handleMessage(ByteBuffer message, CommunicationData commData) {
	// Every incoming frame starts with a sequence number and then a command byte; reading both
	// first leaves the buffer at the response code and payload.
	byte sequenceNumber = message.get();
	byte command = message.get();
	switch (command) {
	// these commands are ignored
	case 2:
	// Command 5 is the same byte sendUpdateFrame writes, so such frames are dropped and produce no
	// response.
	case 5:
	    break;
	// response
	case 4:
	    // Locking the listener list keeps it stable while it is checked and iterated; with no
	    // listeners the frame is not parsed at all.
	    synchronized (responselistenerList) {
		if (responselistenerList.size() > 0) {
		    HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), commData.getTransactionID());
		    logger.debug("Bootloader response");
		    // An answer with a stale sequence number, or one meant for another subsystem's
		    // command, is skipped, and no listener hears of it.
		    if (sequenceNumber == commData.getSequenceCounter(this).getCounter() && commData.getCommand().getSubsystem() == getSubsystemType()) {
			byte responseCode = message.get();
			switch (responseCode) {
			case 1: // ack
			    response.setResponsetype(HMIPTRXResponseType.ACK);
			    
			    // On ACK, commandSuccess is set only when the payload parses; in this and every
			    // other branch the error reason text is filled in only while debug logging is on.
			    if(parsResponseData(message, response, commData))
				response.setCommandSuccess(true);
			    else
				if (logger.isDebugEnabled())
				    response.setErrorReason("Parsing response data failed");
			    
			    break;
			case 0: // error
			    response.setResponsetype(HMIPTRXResponseType.ERROR);
			    if (logger.isDebugEnabled()){
				response.setErrorReason("Bootloader response error");
			    }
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
	    logger.warn("Unknown bootloader command");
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
	case 2: // get version
	    // A version payload must be exactly three bytes; any other length makes the ACK count as
	    // failed.
	    if(responseData.remaining()==3){
		// Each byte is masked to 0..255 before joining, so the bytes 0x01, 0x00, 0xFF yield
		// "1.0.255" rather than "1.0.-1".
		String version = (responseData.get() & 0xFF)+"."+(responseData.get() & 0xFF)+"."+(responseData.get() & 0xFF);
		response.setResponsedata(version);
	    }
	    else
		return false;
	    break;
	// A command with no known payload succeeds and sets no response data.
	default: return true;
	}
	return true;
    }
    
    /**
     * To update firmware one  frame after another must be transmitted
     * @param frameData A full updateframe
     * @throws Exception
     */
    public void sendUpdateFrame(ByteBuffer frameData, CommunicationData commData) throws Exception{
       // The message buffer is replaced only when its capacity is below the frame capacity plus
       // ten; for a 128-byte frame, a buffer smaller than 138 is replaced by one of 138.
       if(commData.getCommand().getMessage().capacity() < frameData.capacity()+10){
	   commData.getCommand().generateMessageBuffer(frameData.capacity()+10);
       }
	prepareFrameBuffer(commData.getCommand().getMessage(), commData.getSequenceCounter(this));
	commData.getCommand().getMessage().put((byte) 5);
	// put copies the frame's remaining bytes after command byte 5 and moves frameData's position
	// to its limit.
	commData.getCommand().getMessage().put(frameData);
	writeFrame(commData);
    }
    
    /**
     * Request bootloader version
     * 
     * @throws Exception
     */
    public void getVersion(CommunicationData commData) throws Exception{
	sendDatalessCommand((byte) 2, commData);
    }
}
