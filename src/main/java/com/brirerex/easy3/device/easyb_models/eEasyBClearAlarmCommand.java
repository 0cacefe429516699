package com.brirerex.easy3.device.easyb_models;

/**
 * Enumeration of available clear alarm commands  
 */
public class eEasyBClearAlarmCommand
{
	public final static int  nop        = 0x00;
	public final static int  clearAlarm = 0x01;
	
	/**
	 * Converts internal value to string 
	 * @param value internal value
	 * @return Stringified version of internal value
	 */
	public static String toString(int value)
	{
		// Any value other than nop or clearAlarm maps to "unknown". Case labels must be
		// compile-time constants, so the fields must stay final.
		switch( value )
		{
			case  nop:        return "No action";
			case  clearAlarm: return "Clear alarm";
			default:          return "unknown";
		}		
	}
}
