/*
 * Holds the state of one connection: the device, and one Command whose message buffer the
 * subsystems fill before sending and read back when its response arrives. It also keeps the access
 * point id and transaction id that are copied into each response, and a sequence counter per
 * subsystem.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;

import java.util.HashMap;

/**
 * Container of a command and a com device.
 * 
 */
public class CommunicationData {

    private Command command;
    
    private String AccessPointId;
    
    private ICommDevice commdevice;
    
    /**
     * Stays 0 until setTransactionID is called.
     */
    private int transactionID;
    
    private HashMap<SubSystem, SequenceCounter> sequenceCounterMap;

    /**
     * Constructor.
     * 
     * @param commDevice
     */
    public CommunicationData(ICommDevice commDevice) {
        this.commdevice = commDevice;
        command = new Command();	
        sequenceCounterMap = new HashMap<>();
    }
    
    /**
     * Constructor
     * @param commDevice
     * @param AccessPointId
     */
    public CommunicationData(ICommDevice commDevice,String AccessPointId){
	this(commDevice);
	this.AccessPointId = AccessPointId;
    }

    
    public String getAccessPointId() {
        return AccessPointId;
    }

    
    public void setAccessPointId(String accessPointId) {
        AccessPointId = accessPointId;
    }

    /**
     * Counters are created on first request and stored, so repeated calls for the same subsystem
     * return the same instance; the map is not synchronized.
     */
    public SequenceCounter getSequenceCounter(SubSystem subsystem){
	SequenceCounter counter = sequenceCounterMap.get(subsystem);
	if(counter == null){
	    counter = new SequenceCounter();
	    sequenceCounterMap.put(subsystem, counter);
	}
	return counter;
    }
    /**
     * @return the commdevice
     */
    public ICommDevice getCommdevice() {
        return commdevice;
    }

    /**
     * @return the command
     */
    public Command getCommand() {
        return command;
    }

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }
    
}
