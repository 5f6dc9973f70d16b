/*
 * Handles the wired low-level MAC subsystem: handleMessage reads a sequence byte and a command
 * byte, then either turns a matching RESPONSE into an HMIPTRXCommAdapterResponse for the inherited
 * response listeners or hands an RX_EVENT's option and payload to the RX listeners. transceive
 * writes a TX frame through the SubSystem helpers, which stamp the sequence counter and subsystem
 * that a later RESPONSE must match.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class LowLevelMacWiredSubsystem extends SubSystem {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LowLevelMacWiredSubsystem.class);
	
	Set<ILowLevelMacRxEventListener> rxListenerSet = new HashSet<ILowLevelMacRxEventListener>();
	
	public LowLevelMacWiredSubsystem() {
		super(SubsystemType.LOW_LEVEL_MAC_WIRED);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		// The message is read relatively from its current position, so the order of get calls
		// follows the frame layout: sequence, then command, then the command-specific bytes.
		byte sequenceNumber = message.get();
		
		LowLevelMacCommand command = LowLevelMacCommand.fromValue(message.get());
		
		if (command == null) { logger.error("Command not supported for hmip wired"); return; }
		switch (command) {
		case RESPONSE:			
			// With no registered listeners the frame is dropped before the response code is read.
			synchronized (responselistenerList) {
				if (responselistenerList.size() > 0) {
					HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), commData.getTransactionID());
					// A reply is delivered only if its sequence byte equals this subsystem's last
					// sent counter and its pending command was written by this subsystem; anything
					// else is ignored without notice.
					if (sequenceNumber == commData.getSequenceCounter(this).getCounter()
								&& commData.getCommand().getSubsystem() == getSubsystemType()) {						
						LowLevelMacResponseType responseType = LowLevelMacResponseType.fromValue(message.get());
						
						switch (responseType) {
						case ERROR:
							response.setResponsetype(HMIPTRXResponseType.ERROR);
							// Error reasons are set only when debug logging is on, so otherwise
							// listeners get no reason text.
							if (logger.isDebugEnabled()) {
								response.setErrorReason("CommonCommand response error");
							}							
							break;
						case ACK:
							response.setResponsetype(HMIPTRXResponseType.ACK);
							
							// parseResponseData returns true without reading the buffer, so every
							// ACK is marked as a successful command.
							if(parseResponseData(message, response, commData)) {
								response.setCommandSuccess(true);
							} else {
								if (logger.isDebugEnabled()) {
									response.setErrorReason("Parsing response data failed");
								}
							}
							break;
						case BUSY:
							response.setResponsetype(HMIPTRXResponseType.BUSY);
							
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response busy");
							}
							response.setBusy(true);
							break;
						case INVALID_INPUT:
							response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
							
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response input wrong");
							}							
							break;
						case ABORT:
							response.setResponsetype(HMIPTRXResponseType.ABORT);
							
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response abort");
							}							
							break;
						case TRX_BUSY:
							response.setResponsetype(HMIPTRXResponseType.TRX_BUSY);
							
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response trx busy");
							}							
							break;
						case CCA_FAILED:
							response.setResponsetype(HMIPTRXResponseType.CCA_FAILED);
							
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response CCA failed");
							}							
							break;
						default:
							response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
							
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response unknown response code");
							}							
							break;
						}
						
						// Listeners are called while the set is locked, so a callback must not add
						// or remove response listeners, which would change the set during
						// iteration.
						for (IResponseListener listener : responselistenerList) {				
							listener.responseReceived(response);
						}
					}			
				}
			}
			break;
		case RX_EVENT:
			logger.debug("rx event");
			LowLevelMacOption option = LowLevelMacOption.fromValue(message.get());
			// A buffer allocated to exactly the remaining size makes array() return just the
			// payload; for example, 5 bytes left after the option give a 5-byte array that shares
			// nothing with the incoming buffer.
			ByteBuffer temp = ByteBuffer.allocate(message.remaining());
			temp.put(message);
			byte[] data = temp.array();
		    
			fireLowLevelMacRxEvent(commData.getAccessPointId(), option, data);
			
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("rx event: accesspoint-id = %s; option = %s; data = %s",
						commData.getAccessPointId(), option, ByteArrayUtils.getHexString(data)));
			}
			
			break;
		default:
			logger.error("Command not supported for hmip wired");			
		}
	}
	
	
	/**
	 * Writes a frame laid out as subsystem type, incremented sequence counter, TX command, option
	 * byte, then data; the command buffer must have room for 4 + data.length bytes.
	 */
	public void transceive(LowLevelMacOption option, byte[] data, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		commData.getCommand().getMessage().put(LowLevelMacCommand.TX.getValue());
		commData.getCommand().getMessage().put(option.getValue());
		commData.getCommand().getMessage().put(data);
		
		writeFrame(commData);
	}
	
	
	private boolean parseResponseData(ByteBuffer message, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
		return true;
	}

	
	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.add(listener);
		}
	}

	
	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.remove(listener);
		}
	}
	
	
	/**
	 * Also runs under the lock, so RX listeners must not register or unregister from inside the
	 * callback.
	 */
	private void fireLowLevelMacRxEvent(String accessPointId, LowLevelMacOption option, byte[] data) {
		synchronized (rxListenerSet) {
			for (ILowLevelMacRxEventListener listener : rxListenerSet) {
				listener.lowLevelMacRxEventReceived(accessPointId, option, data);
			}
		}
	}
	
}
