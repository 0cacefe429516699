/*
 * Bit masks for the reset-counters characteristic, whose setValue sends the low byte of the
 * combined mask.
 */
package com.brirerex.easy3.device.easyb_models;

/**
 * Enumeration of available counter associated to EasyB device
 */
public class eEasyBResetCounter
{
	/**
	 * Each mask is a single bit, so masks combine by OR: resetOpeningCounter | resetClosingCounter
	 * gives 0x60.
	 */
	public final static int resetFuseAlarm           = 0x01;
	public final static int resetClearAlarm          = 0x08;
	public final static int resetFireSensorAlarm     = 0x10;
	public final static int resetClosingCounter      = 0x20;
	public final static int resetOpeningCounter      = 0x40;
	
	/**
	 * Sets all eight bits, so it covers every flag above.
	 */
	public final static int resetAll                 = 0xFF;
	public final static int unknown                  = 0xFE;	
}
