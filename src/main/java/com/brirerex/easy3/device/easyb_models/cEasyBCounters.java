package com.brirerex.easy3.device.easyb_models;

/**
 * Encapsulation of counters read form device
 * 
 */
public class cEasyBCounters
{
	// Global counters
	public int openingCounter    = 0;
	/**
	 * When filled by CharacEasyBCounters each field holds 0..65535. All fields stay zero until the
	 * first read.
	 */
	public int closingCounter    = 0;
	public int fireSensCounter   = 0;	
	
	// Fuse alarms counters
	public int clearAlarmsCounter = 0;
	public int fuseAlarmCounter   = 0;
}
