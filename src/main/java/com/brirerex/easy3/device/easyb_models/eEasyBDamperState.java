package com.brirerex.easy3.device.easyb_models;

/**
 * Enumeration of available damper states 
 */
public class eEasyBDamperState
{
	public final static int  damperClosed  = 0x00;
	public final static int  damperClosing = 0x01;
	public final static int  damperOpened  = 0x03;
	/**
	 * unknown has no case below, so toString returns "unknown" for it through default.
	 */
	public final static int  unknown       = 0xFE;
	/**
	 * Numeric order is not declaration order: opening is 0x02, between closing (0x01) and opened
	 * (0x03).
	 */
	public final static int  damperOpening = 0x02;
	public final static int  damperError   = 0xFF;
	
	/**
	 * Converts internal value to string 
	 * @param value internal value
	 * @return Stringified version of internal value
	 */
	public static String toString(int value)
	{
		switch( value )
		{
			case  damperClosed:  return "Closed";
			case  damperClosing: return "Closing";
			case  damperOpened:  return "Opened";
			case  damperOpening: return "Opening";
			case  damperError:   return "Error";
			default:             return "unknown";
		}		
	}	
}
