package com.brirerex.ble2;

public class ByteBufferManager
{
	/**
	 * Get a short value (2 bytes, big-endian) from a byte array
	 * at position idx, 0 on error
	 */
	public static int get2BytesSigned(byte[] a, int idx)
	{
		// Returns a value in 0..65535, e.g. {0x12, 0x34} gives 0x1234 = 4660. A null array or an
		// index past the end is logged and gives 0, which looks the same as real zero data.
		int ret = 0;
		try
		{
			ret = ((a[idx])&0xff)<<8 & 0xff00;
			ret += (a[idx+1])&0xff;
		}
		catch(Exception e)
		{
			 Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.get2BytesSigned():"+e.toString());
			 return 0;
		}
		return ret;
	}
	
	
	/**
	 * Get a UNSIGNED short value (2 bytes) from a byte array
	 * at position idx
	 */
	public static int get2BytesUnsigned(byte[] a, int idx)
	{
		// Same result as get2BytesSigned, but a null array or a bad index throws instead of
		// returning 0.
		return (((a[idx])&0xff)<<8 & 0xff00) + ((a[idx+1])&0xff);
	}
	
	
	/**
	 * Get a UNSIGNED long value (4 bytes) from a byte array
	 * at position idx
	 */
	public static long get4BytesUnsigned(byte[] a, int idx)
	{
		// Little-endian: a[idx] is the lowest byte. {0x01,0x02,0x03,0x04} gives 0x04030201. Each
		// mask drops the sign bits a negative byte brings in, so the result stays in
		// 0..4294967295.
		long ret = 0;
		ret = (a[idx] & 0xffL); 
		ret += ((a[idx+1] <<8 ) & 0xff00L);
		ret += ((a[idx+2] <<16) & 0xff0000L);
		ret += ((a[idx+3] <<24) & 0xff000000L);
		return ret;
	}
	
	/**
	 * Set a long value in a byte array at position idx
	 */
	public static void setByteValueLong(long src, byte[] a, int idx)
	{
		// Big-endian, the reverse of get4BytesUnsigned. Only the low 32 bits of src are written,
		// e.g. 0x01020304 gives {0x01,0x02,0x03,0x04}.
		a[idx+3]=  (byte)(src & 0xFF);
		a[idx+2]=  (byte)((src >>8 ) & 0xFF);
		a[idx+1]=  (byte)((src >>16) & 0xFF);
		a[idx]=    (byte)((src >>24) & 0xFF);
	}
	
	/**
	 * Check if all requested bits are set in an int value
	 */
	public static boolean getBitValueInt(int a, int requested)
	{
		// True only when every bit of requested is set. A requested mask of 0 is always true.
		if ((a&requested) == requested)
			return true;
		
		return false;
	}
	
	/**
	 * Check if all requested bits are set in a long value
	 */
	public static boolean getBitValueLong(long a, long requested)
	{
		if ((a&requested) == requested)
			return true;
		
		return false;
	}
	
	
	/**
	 * Check if all requested bits are set in a short value
	 */
	public static boolean getBitValueShort(short a, short requested)
	{
		if ((a&requested) == requested)
			return true;
		
		return false;
	}
	
	/**
	 * Set bit value in a short value
	 */
	public static short setBitValueShort(short value, short requested, boolean status)
	{
		// Changes nothing when requested has several bits and only some are set. Adding or
		// subtracting is only correct because the bits are checked first.
		short ret = value;
		if ((value & requested) == 0 && status == true)
			//set the flag
			ret += requested;
		else if ((value & requested) == requested && status == false)
			//unset the flag
			ret -= requested;
		return ret;
	}
}
