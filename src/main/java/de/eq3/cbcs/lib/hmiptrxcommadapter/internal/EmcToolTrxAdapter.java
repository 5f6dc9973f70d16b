package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * An Adapter to use the HM-IP-TRX EMC Verification Tool.
 *
 *
 */
public class EmcToolTrxAdapter extends EmcTrxAdapter {
    
    /**
     * Sets the SyncWord for the next transmission.
     * 
     * @param syncword The 16-bit SyncWord.
     * @throws Exception
     */
    public void setEmcToolSyncWord(byte[] syncword, CommunicationData commData) throws Exception {
	prepareFrameBuffer(commData);
	commData.getCommand().getMessage().put((byte) -96);
	commData.getCommand().getMessage().put(syncword[0]);
	commData.getCommand().getMessage().put(syncword[1]);
	writeFrame(commData);
    }

    /**
     * Sets the power for the next transmission.
     * 
     * @param txPower The TX-power.
     * @param commData
     * @throws Exception
     */
    public void setEmcToolTxPower(byte txPower, CommunicationData commData) throws Exception {
	prepareFrameBuffer(commData);
	commData.getCommand().getMessage().put((byte) -95);
	commData.getCommand().getMessage().put(txPower);
	writeFrame(commData);
    }

        /**
     * Sets the bandwidth and modulation for the next transmission.
     * 
     * @param dataRate The data-rate.
     * @param commData
     * @throws Exception
     */
    public void setEmcToolDataRate(byte dataRate, CommunicationData commData) throws Exception {
	prepareFrameBuffer(commData);
	commData.getCommand().getMessage().put((byte) -94);
	commData.getCommand().getMessage().put(dataRate);
	writeFrame(commData);
    }
    
    /**
     * Set RX mode.
     * 
     * @param rxMode The RX-Mode.
     * @param commData
     * @throws Exception
     */
    public void setEmcToolRxMode(byte rxMode, CommunicationData commData) throws Exception {
	prepareFrameBuffer(commData);
	commData.getCommand().getMessage().put((byte) -93);
	commData.getCommand().getMessage().put(rxMode);
	writeFrame(commData);
    }
    
    /**
     * Set mode for the EMC tool.
     * 
     * @param toolMode The tool mode.
     * @param commData
     * @throws Exception
     */
    public void setEmcToolEmcToolMode(byte toolMode, CommunicationData commData) throws Exception {
	prepareFrameBuffer(commData);
	commData.getCommand().getMessage().put((byte) -92);
	commData.getCommand().getMessage().put(toolMode);
	writeFrame(commData);
    }
    
}
