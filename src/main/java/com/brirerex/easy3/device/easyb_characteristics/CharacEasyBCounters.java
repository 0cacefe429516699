package com.brirerex.easy3.device.easyb_characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;
import com.brirerex.easy3.device.easyb_models.cEasyBCounters;

/**
 * Represents the counters characteristic, used to retrieve the device counters
 * 
 */
public class CharacEasyBCounters extends AbstractCharacteristicHelper
{
	public static String SERVICE_UUID        = Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE; 
	public static String CHARACTERISTIC_UUID = Easy3GATTAttributes.CHAR_EASYB_COUNTERS;
	
	/**
	 * getValue returns this same instance, which is updated in place on every successful read.
	 */
	private cEasyBCounters m_value = new cEasyBCounters(); 
	
	/**
	 * Create a counter characteristic
	 */
	public CharacEasyBCounters(){super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);}

	@Override
	/**
	 * Updates the counters value according to the value of m_gattCharacteristic 
	 */
	protected void updateValues()
	{
		if(m_gattCharacteristic == null)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBCounters.updateValues(): try to use a null characteristic");
			return;
		}

		// Five little-endian 16-bit counters
		byte[] data = getCharacteristicValues(m_gattCharacteristic);
		// Five 16-bit counters need at least 10 bytes. Longer payloads are accepted and their
		// extra bytes ignored.
		if(data == null || data.length < 10 )
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacEasyBCounters.updateValues() : Received a GATT characteristic with bad len");
			return;
		}

		try
		{
			// Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660. Masking keeps each byte
			// unsigned, so every counter stays in 0..65535.
			m_value.openingCounter    = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
			m_value.closingCounter    = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
			m_value.fireSensCounter   = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);
			m_value.clearAlarmsCounter = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
			m_value.fuseAlarmCounter  = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
		}
		catch(Exception e)
		{
		}		

		// The flag is reached only after the length check passes. Early returns leave both the
		// previous counters and the flag unchanged.
		m_readResponseReceived = true;
	}	

	/**
	 * Fetch the internal set of counters (which has been retrieved thanks to update() function)
	 * @return Set of counters  
	 * @see cEasyBCounters
	 */
	public cEasyBCounters getValue()
	{
		return m_value;
	}
	
	/**
	 * This function has no side effects 
	 */
	public void setValue(int value){}
}
