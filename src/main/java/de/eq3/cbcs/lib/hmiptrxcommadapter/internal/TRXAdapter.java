/*
 * Drives the TRX adapter subsystem: the public command methods each build a frame with the
 * SubSystem helpers and write it, while handleMessage decodes replies and unsolicited duty-cycle
 * events. A RESPONSE goes to the response listeners only if its sequence byte and the pending
 * command's subsystem match the last frame sent. An ACK is then decoded by parsResponseData
 * according to the command byte of that sent frame. Duty-cycle events go to a separate listener
 * set, and each listener set is locked on itself while it is changed or iterated.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class TRXAdapter extends SubSystem {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TRXAdapter.class);
	
	/**
	 * Receivers of duty-cycle events, guarded by synchronizing on this set.
	 */
	private Set<IDutyCycleEventListener> dutyCycleListenerList = new HashSet<IDutyCycleEventListener>();
	
	private static final byte DUTY_CYLE_FALLING = 0x01;

	public TRXAdapter() {
		super(SubsystemType.TRXADAPTER);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
	

		//read message
		byte sequenceNumber = message.get();
		
		// The TRXAdapterCommand values are compile-time byte constants, which is what lets them
		// serve as case labels here.
		switch (message.get()) {
		case TRXAdapterCommand.RESPONSE:
			synchronized (responselistenerList) {
				// With no listeners the response is dropped before its code byte is read.
				if (responselistenerList.size() > 0) {
					HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), commData.getTransactionID());
					logger.trace("AP {}: trx adapter response", response.getAccessPointId());
				
					// A reply whose sequence byte or pending subsystem does not match the last
					// frame written by this subsystem is ignored.
					if (sequenceNumber == commData.getSequenceCounter(this).getCounter()
							&& commData.getCommand().getSubsystem() == getSubsystemType()) {	
						
						switch (message.get()) {
						case 0x00:
							response.setResponsetype(HMIPTRXResponseType.ERROR);
							// Error reasons are set only when debug logging is enabled.
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response error");
							}							
							break;
						case 0x01:
							response.setResponsetype(HMIPTRXResponseType.ACK);
							// A failed parse keeps the ACK type but never calls setCommandSuccess.
							if(parsResponseData(message, response, commData)) {
								response.setCommandSuccess(true);
							} else {
								if (logger.isDebugEnabled()) {
									response.setErrorReason("TRXAdapter response unable to pars response data");
								}
							}
							break;
						case 0x02:
							response.setResponsetype(HMIPTRXResponseType.BUSY);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response busy");
							}
							response.setBusy(true);
							break;
						case 0x03:
							response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response input error");
							}
							break;	
						default:
							response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("TRXAdapter response unknown");
							}							
							break;
						}
						// Callbacks run while the set is locked, so a listener must not add or
						// remove response listeners on this subsystem from inside them.
						for (IResponseListener listener : responselistenerList) {				
							listener.responseReceived(response);
						}
					}				
				}
			}
			break;
		case TRXAdapterCommand.DUTY_CYCLE_EVNET:
			// The raw byte is read unsigned and halved, giving half-percent steps from 0 to 127.5;
			// for example, 0x91 = 145 gives 72.5.
			float dutyCycle = new Float(message.get() & 0xFF) / 2;
			int risingFalling = message.get();
			boolean isRising = true;
			// Only the byte 0x01 means falling; every other value is treated as rising.
			if (risingFalling == DUTY_CYLE_FALLING) {
				isRising = false;
			}
			if (logger.isDebugEnabled()) {
				if(isRising) {
					logger.debug("AP {}: duty cycle event: value = " + dutyCycle +"%, value is rising", commData.getAccessPointId());
				} else {
					logger.debug("AP {}: duty cycle event: value = " + dutyCycle +"%, value is falling", commData.getAccessPointId());
				}
			}			
			synchronized (dutyCycleListenerList) {
				for (IDutyCycleEventListener listener : dutyCycleListenerList) {
					listener.dutyCycleEvent(dutyCycle, isRising);
				}
			}
			break;
		default:
			logger.warn("AP {}: Unknown trx adapter command", commData.getAccessPointId());
			break;
		}
	}
	
	public void setDutyCycleLimit(byte dutyCycleLimit,CommunicationData commData) throws Exception {
		// Frame: subsystem type, sequence, SET_DUTY_CYCLE_LIMIT, then the limit byte.
		prepareFrameBuffer(commData);
		commData.getCommand().getMessage().put(TRXAdapterCommand.SET_DUTY_CYCLE_LIMIT);
		commData.getCommand().getMessage().put(dutyCycleLimit);
		writeFrame(commData);
	}
	
	public void getVersion(CommunicationData commData) throws Exception {
		// The reply payload for this command, GET_MCU_TYPE and GET_DUTY_CYCLE is decoded by
		// parsResponseData once the ACK arrives.
		sendDatalessCommand(TRXAdapterCommand.GET_VERSION, commData);
	}
	
	public void getMCUType(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_MCU_TYPE, commData);
	}
	
	public void getDutyCycle(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_DUTY_CYCLE, commData);	
	}
	
	public void factoryReset(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.FACTORY_RESET, commData);
	}

	public void enterProductionMode(CommunicationData commData) throws Exception {		
		prepareFrameBuffer(commData);
		commData.getCommand().getMessage().put(TRXAdapterCommand.ENTER_PRODUCTION_MODE);
		// fixed byte sequence expected by the firmware after the command byte
		commData.getCommand().getMessage().put((byte) 0xBA);
		commData.getCommand().getMessage().put((byte) 0xAD);	
		commData.getCommand().getMessage().put((byte) 0xF0);
		commData.getCommand().getMessage().put((byte) 0x0D);		
		writeFrame(commData);
	}
	
	public void getTestStatus(CommunicationData commData) throws Exception {
		sendDatalessCommand(TRXAdapterCommand.GET_TEST_STATUS, commData);
	}
	
	public void setTestStatus(CommunicationData commData, byte newTestStatus) throws Exception {
		prepareFrameBuffer(commData);
		commData.getCommand().getMessage().put(TRXAdapterCommand.SET_TEST_STATUS);
		commData.getCommand().getMessage().put(newTestStatus);
		writeFrame(commData);		
	}
	
	
	private boolean parsResponseData(ByteBuffer responseData, 
			HMIPTRXCommAdapterResponse response, CommunicationData commData) {		
		// byte 2 of the sent frame holds the command the response belongs to
		switch (commData.getCommand().getMessage().get(2)) {
		case TRXAdapterCommand.GET_DUTY_CYCLE :
			if (responseData.remaining() == 1) { 
				// This uses the same unsigned halving as the duty-cycle event, so 0xC8 = 200
				// yields 100.0.
				response.setResponsedata((float) (responseData.get() & 0xFF) / 2);
				return true;
			}
			logger.warn("expected 1 byte but was " + responseData.remaining()
					+ "bytes");
			return false;
		case TRXAdapterCommand.GET_VERSION :
			String[] versions = null;
			if (responseData.remaining() == 3) {
				versions = new String[1];
				// String concatenation evaluates left to right, so the three bytes are read in
				// order; bytes 1, 4, 2 give "1.4.2".
				versions[0] = (responseData.get() & 0xFF) + "."	+ (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF);
				response.setResponsedata(versions);
				return true;
			} else if (responseData.remaining() == 9) {
				versions = new String[3];
				versions[0] = (responseData.get() & 0xFF) + "."	+ (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF);
				versions[1] = (responseData.get() & 0xFF) + "."	+ (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF);
				versions[2] = (responseData.get() & 0xFF) + "."	+ (responseData.get() & 0xFF) + "." + (responseData.get() & 0xFF);
				response.setResponsedata(versions);
				return true;
			} else {
				logger.warn("expected 3 or 9 bytes but was "	+ responseData.remaining() + "bytes");
			}
			return false;
		case TRXAdapterCommand.GET_MCU_TYPE:
			if (responseData.remaining() == 1) {
				String mcuType = "unknown";
				
				// Only codes 0x00 to 0x04 are known; any other code fails the parse, so the ACK is
				// not marked successful.
				switch (responseData.get()&0xFF) {
				case 0x00:
					mcuType = "ATmega644pa_AVR";
					break;
				case 0x01:
					mcuType = "EFM32G200F64_CM3";
					break;
				case 0x02:
					mcuType = "EFM32G890F128_CM3";
					break;
				case 0x03:
					mcuType = "Si1002_8051";
					break;
				case 0x04:
					mcuType = "CC1310";
					break;
				default:
					logger.warn("unsupported MCU type!");
					return false;
				}
				
				response.setResponsedata(mcuType);
				return true;
			}
			logger.warn("expected 1 byte but was "	+ responseData.remaining() + "bytes");
			return false;
			
		// Commands without a payload to decode, such as FACTORY_RESET, count as parsed.
		default:
			return true;
		}
	}

	
	public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
		synchronized (dutyCycleListenerList) {
			dutyCycleListenerList.add(listener);
		}
	}
	
	
	public void removeDutyCycleEventListener(IDutyCycleEventListener listener) {
		synchronized (dutyCycleListenerList) {
			dutyCycleListenerList.remove(listener);
		}
	}

}
