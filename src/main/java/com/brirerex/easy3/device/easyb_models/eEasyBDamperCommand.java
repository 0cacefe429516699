package com.brirerex.easy3.device.easyb_models;

/**
 * Enumeration of available damper commands  
 */
public class eEasyBDamperCommand
{
	/**
	 * CharacEasyBDamperCommand sends only the low byte, so values must fit in 0..255.
	 */
	public final static int  closeDamper   = 0x00;
	public final static int  openDamper    = 0x01;
	
	/**
	 * Converts internal value to string 
	 * @param value internal value
	 * @return Stringified version of internal value
	 */
	public static String toString(int value)
	{
		switch( value )
		{
			case  closeDamper:   return "Close";
			case  openDamper:    return "Open";
			default:             return "unknown";
		}		
	}	
}
