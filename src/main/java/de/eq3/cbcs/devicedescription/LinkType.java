package de.eq3.cbcs.devicedescription;

/**
 * Describes the possible HomeMatic, HM-IP and BidCoS link types.
 * 
 */
public enum LinkType {

    REMOTE_CONTROL,
    CLIMATE_CONTROL,
    CLIMATE_CONTROL_CL,
    CLIMATE_CONTROL_WTH_TRV,
    CLIMATE_CONTROL_TRV_WTH,
    CLIMATE_CONTROL_FLOOR,
    CLIMATE_CONTROL_DEHUMIDIFIER,
    CLIMATE_CONTROL_FLOOR_DIRECT,
    WEATHER,
    SWITCH,
    CONDITIONAL_SWITCH,
    WINDOW_SWITCH,
    LEVEL
    
}
