/*
 * Lists device type codes and maps each one to a short model suffix for display.
 */
package com.brirerex.easy3.device.common_models;

public class eEasy3Type 
{
	public static final int easyB = 0x00;
	public static final int easyV = 0x01;
	public static final int easyR = 0x02;
	public static final int easyCO2 = 0x03;
	public static final int easyIO = 0x04;
	public static final int easyMP = 0x05;
	public static final int easyECO = 0x06;
	public static final int unknown = 0xFF;
	
	/**
	 * Returns only the suffix, such as "CO2" for 0x03, not a full name. Codes outside 0x00–0x06,
	 * including 0xFF, give "unknown".
	 */
	public static String getString(int val)
	{
		String strReturn = "unknown";
		
		switch(val)
		{
		case easyB:
			strReturn = "B";
			break;

		case easyV:
			strReturn = "V";
			break;
			
		case easyR:
			strReturn = "R";
			break;
			
		case easyCO2:
			strReturn = "CO2";
			break;
			
		case easyIO:
			strReturn = "IO";
			break;
			
		case easyMP:
			strReturn = "MP";
			break;
			
		case easyECO:
			strReturn = "ECO";
			break;
			
		default:
			break;							
		}
		
		return strReturn;
	}
}
