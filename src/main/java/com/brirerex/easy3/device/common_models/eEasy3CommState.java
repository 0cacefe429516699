/*
 * Maps communication-state codes to display labels. Every code other than 0x00 and 0x01, including
 * 0xFF, returns "unknown".
 */
package com.brirerex.easy3.device.common_models;

public class eEasy3CommState 
{
	public static final int disconnected = 0x00;
	public static final int connected = 0x01;
	public static final int unknown = 0xFF;
	
	public static String toString(int val)
	{
		String strReturn = "unknown";
		
		switch(val)
		{
		case disconnected:
			strReturn = "Disconnected";
			break;

		case connected:
			strReturn = "Connected";
			break;

		default:
			break;							
		}
		
		return strReturn;
	}
}
