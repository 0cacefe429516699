package com.brirerex.easy3.device.easyb_models;

/**
 * Enumeration of available fire sensor states 
 */
public class eEasyBFireSensorState
{
	/**
	 * A zero byte means fire detected. Do not test the value as a zero/non-zero "fire present"
	 * flag.
	 */
	public final static int  fireDetected   = 0x00;
	public final static int  noFireDetected = 0x01;
	/**
	 * unknown has no case below and reaches default, which returns the same text as any unlisted
	 * value.
	 */
	public final static int  unknown        = 0xFF;
	
	/**
	 * Converts internal value to string 
	 * @param value internal value
	 * @return Stringified version of internal value
	 */
	public static String toString(int value)
	{
		switch( value )
		{
			case  fireDetected:    return "Fire detected";
			case  noFireDetected:  return "No fire detected";
			default:               return "unknown";
		}		
	}	
}
