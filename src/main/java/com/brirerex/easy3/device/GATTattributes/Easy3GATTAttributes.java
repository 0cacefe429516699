package com.brirerex.easy3.device.GATTattributes;

import java.util.UUID;

/**
 * The aim of this class is to keep all constants related to the Easy3 device (services, characteristics,
 * descriptors, ...) in a unique location, so we have only ONE place to update all these constants.
 * 
 */
public class Easy3GATTAttributes
{
    /*******************************
     * Common Easy3 Ble constants
     ******************************/
    public static final String EASY3_COMMON_SERVICE	=  "5D954410-DCBF-407D-80C5-754F68EA2720";

    //Characteristic Values
    public  static final String CHAR_EASY3_COMMON_ID   		= "5D954411-DCBF-407D-80C5-754F68EA2720";

    /**
     * Characteristic UUIDs share the base of their service and differ only in the low digits. For
     * example, the common service is ...4410 and its characteristics are ...4411 to ...4417.
     */
    public  static final String CHAR_EASY3_COMMON_STATE		= "5D954412-DCBF-407D-80C5-754F68EA2720";

    public  static final String CHAR_EASY3_COMMON_COMMSTATUS= "5D954413-DCBF-407D-80C5-754F68EA2720";

    public  static final String CHAR_EASY3_COMMON_USERCHANNEL= "5D954414-DCBF-407D-80C5-754F68EA2720";

    public  static final String CHAR_EASY3_COMMON_PLC_SIGNAL= "5D954415-DCBF-407D-80C5-754F68EA2720";

    public  static final String CHAR_EASY3_COMMON_CHANGE_ID	= "5D954416-DCBF-407D-80C5-754F68EA2720";
    
    public  static final String CHAR_EASY3_COMMON_FW_VERSION= "5D954417-DCBF-407D-80C5-754F68EA2720";

    /*******************************
     * EASYB Ble constants
     ******************************/
    public static final String EASYB_SPECIFIC_SERVICE=  "5D954420-DCBF-407D-80C5-754F68EA2720";

    //Characteristic Values
    public  static final String CHAR_EASYB_FIRESENSE	    = "5D954421-DCBF-407D-80C5-754F68EA2720";

    /**
     * The EasyB service is ...4420, and its characteristics run from ...4421 to ...4427.
     */
    public  static final String CHAR_EASYB_DAMPERSTATE		= "5D954422-DCBF-407D-80C5-754F68EA2720";

    public  static final String CHAR_EASYB_DAMPERCMD        = "5D954423-DCBF-407D-80C5-754F68EA2720";

    public  static final String CHAR_EASYB_CLEARALARM       = "5D954424-DCBF-407D-80C5-754F68EA2720";
    
    public  static final String CHAR_EASYB_COUNTERS       	= "5D954425-DCBF-407D-80C5-754F68EA2720";
    
    public  static final String CHAR_EASYB_RESETCOUNTERS    = "5D954426-DCBF-407D-80C5-754F68EA2720";
    
    public  static final String CHAR_EASYB_HISTORY       	= "5D954427-DCBF-407D-80C5-754F68EA2720";
    


    /** 
     * public static UUID[] getUUIDFilters()
     * 
     * Returns the service UUIDs used to filter scanned devices.
     * 
     * @return List of services used as scan filter
     */
    public static UUID[] getUUIDFilters()
    {
    	// Only the common service is used as a filter, so every device type exposing it is found.
    	// A new array is returned on each call, so callers cannot change a shared filter.
    	return new UUID[]{UUID.fromString(EASY3_COMMON_SERVICE)};
    }
}
