/*
 * Lists the operating-state codes a device reports and maps each one to a display label through
 * toString().
 */
package com.brirerex.easy3.device.common_models;

public class eEasy3State 
{
	public static final int init = 0x00;
	public static final int openingDamper = 0x03;
	public static final int closingDamper = 0x04;
	public static final int fireAlarm = 0x05;
	public static final int fuseError = 0x06;
	public static final int plcCommTimeout = 0x08;
	public static final int damperOpen = 0x0A;
	public static final int damperClosed = 0x0B;
	public static final int unknown = 0xFF;
	
	/**
	 * Codes with no case, such as 0x01, 0x02, 0x07, 0x09 and 0xFF, fall to the default and return
	 * "unknown". A negative value from an unmasked byte would do the same.
	 */
	public static String toString(int val)
	{
		String strReturn = "unknown";
		
		switch(val)
		{
		case init:
			strReturn = "Initialization...";
			break;

		case openingDamper:
			strReturn = "Opening";
			break;
			
		case closingDamper:
			strReturn = "Closing";
			break;
			
		case fireAlarm:
			strReturn = "Fire alarm !";
			break;
			
		case fuseError:
			strReturn = "Fuse error";
			break;
			
		case plcCommTimeout:
			strReturn = "PLC Comm timeout";
			break;
			
		case damperOpen:
			strReturn = "Opened";
			break;
			
		case damperClosed:
			strReturn = "Closed";
			break;

		default:
			break;							
		}
		
		return strReturn;
	}
	
}
