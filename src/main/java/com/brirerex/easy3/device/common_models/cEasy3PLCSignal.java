/*
 * Holds a PLC signal reading. toString() rates it from PGA alone and ignores SNR.
 */
package com.brirerex.easy3.device.common_models;

public class cEasy3PLCSignal
{
	public int PGA = 0;
	public int SNR = 0;
	
	@Override
	public String toString()
	{
		String strReturn = "Low";
		
		// Uses integer division: PGA 2 gives 77, which is "Very good", and PGA 8 gives 11, which
		// is "Low".
		int percent = ((9-PGA)*100)/9;
		if(percent > 80)
		{
			strReturn = "Excellent";
		}
		else if(percent > 60)
		{
			strReturn = "Very good";
		}
		else if(percent > 40)
		{
			strReturn = "Good";
		}
		else if(percent > 20)
		{
			strReturn = "Acceptable";
		}
		
		return strReturn;
	}
}
