package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Common command definition.
 * 
 */
public class CommonCommand {

    /**
     * Hidden Constructor
     */
    private CommonCommand() {

    }

    /**
     * Identify-event
     */
    public static final byte IDENTIFY_EVENT = 0x00; 
   
    /**
     * Request the current identify-string if the TRX.
     */
    public static final byte GET_IDENTIFY = 0x01;
    
    /**
     * Switch the TRX into bootloader-mode.
     */
    public static final byte START_BOOTLOADER = 0x02;
    
    /**
     * Switch the TRX into application-mode.
     */
    public static final byte START_APPLICATION = 0x03;

    /**
     * Get the global SGTIN from the device
     */
    public static final byte GET_SGTIN = 0x04;
    
    /**
     * Response
     */
    public static final byte RESPONSE = 0x05;
    
    
    
    public static final String identifyStringBootloader = "HMIP_TRX_Bl";
    public static final String identifyStringApplication = "HMIP_TRX_App";
    public static final String identifyStringDualApplication = "DualCoPro_App";
    public static final String identifyStringHmIPWBootloader = "HMIPW_USB_Bl";
    public static final String identifyStringHmIPWApplication = "HMIPW_USB_App";
    
}
