package com.brirerex.ble2;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all byte/string conversion
 * and String functions
 *
 */
public class Converter
{
	//Array for hexadecimal
	final protected static byte[] hexArray = {
		0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
		0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46
	};
	
	/**
	 * Convert a byte array into a short array
	 */
	public static short[] byteArrayToShortArray(byte[] a)
	{
		// Every value is 0..255, e.g. byte -1 becomes 255.
		if (a == null)
			return null;
		
		short[] b = new short[a.length];
		for (int j = 0; j < a.length; j++)
		{
			b[j] = (short)(a[j] & 0xff);
		}
		
		return b;
	}
	
	/**
	 * Convert a short array into a byte array
	 */
	public static byte[] shortArrayToByteArray(short[] a)
	{
		if (a == null)
			return null;
		
		// Keeps only the low 8 bits: 255 becomes -1 and 256 becomes 0.
		byte[] b = new byte[a.length];
		for (int j = 0; j < a.length; j++)
		{
			b[j] = (byte)a[j];
		}
		
		return b;
	}
	

	/**
	 * Allows to write a byte array into String.
	 * Only hex values of bytes are wrote into the string
	 */
	public static String bytesToByteString(byte[] bytes)
	{
		// Null or empty input gives null, not "". Otherwise the result has two characters per
		// byte.
		if (bytes == null || bytes.length == 0)
			return null;
		
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) 
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = (char)hexArray[v >>> 4];
			hexChars[j * 2 + 1] = (char)hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Allows to write the first length bytes of a byte array
	 * into a lowercase hex String
	 */
	public static String byteArrayToHex(byte[] a, int length)
	{
		// length must not exceed a.length or the loop throws. length 0 gives "".
		if (a == null || a.length == 0 || length < 0)
			return null;
		
		StringBuilder sb = new StringBuilder();
		for(int i=0; i < length; i++)
			sb.append(String.format("%02x", a[i]&0xff));
		return sb.toString();
	}
	
	/**
	 * Converts a byte to its string hexadecimal
	 * Its size is 2 chars
	 */
	public static String byteToHex(byte b)
	{
		// The mask keeps negative bytes at two characters, e.g. -1 gives "ff".
		return String.format("%02x",b&0xff);
	}
	
	/**
	 * Convert a list of Bytes into a Byte Array
	 */
	public static byte[] byteListToByteArray(List<Byte> dataByteList)
	{
		// A null element throws when it is unboxed.
		int size = dataByteList.size();
		byte[] dataByte = new byte[size];
		for (int i=0;i<size;i++)
			dataByte[i] = dataByteList.get(i).byteValue();
		return dataByte;
	}
	
	/**
	 * Convert a byte array into a Byte List
	 */
	public static List<Byte> byteArrayToByteList(byte[] data)
	{
		int taille = data.length;
		List<Byte> retour = new ArrayList<Byte>();
		for (int i=0; i < taille; i++)
			retour.add(Byte.valueOf(data[i]));
		
		return retour;
	}
	
	
	/**
	 * Allows to write a byte List into String.
	 * Only hex values of bytes are wrote into the string
	 */
	public static String bytesToByteString(List<Byte> bytes)
	{
		// Unlike the array version, an empty list gives "" and a null list throws.
		char[] hexChars = new char[bytes.size() * 2];
		for ( int j = 0; j < bytes.size(); j++ ) 
		{
			int v = bytes.get(j).byteValue() & 0xFF;
			hexChars[j * 2] = (char)hexArray[v >>> 4];
			hexChars[j * 2 + 1] = (char)hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	
	
	/**
	 * Allows to write a byte List into String.
	 * Use exact byte number
	 */
	public static String byteListToString(List<Byte> bytes)
	{
		char[] exactChars = new char[bytes.size()];
		for ( int j = 0; j < bytes.size(); j++ ) 
		{
			exactChars[j] = (char)bytes.get(j).byteValue();
		}
		return new String(exactChars);
	}
	
	/**
	 * Allows to write a byte List from a hex String
	 */
	public static List<Byte> byteStringToByteList(String str)
	{
		// Needs an even length, or the last charAt throws. A non-hex character gives digit -1 and
		// a wrong byte with no error. "1A" gives 26.
		int len = str.length();
		List<Byte> ret = new ArrayList<Byte>();
		for (int i = 0; i < len; i += 2)
		{
			ret.add(Byte.valueOf((byte) ((Character.digit(str.charAt(i), 16) << 4)+ Character.digit(str.charAt(i+1), 16))));
		}
		
		return ret;
	}
	
	
	/**
	 * Encode one byte to its HEX ASCII value
	 */
	public static List<Byte> encodeInHEXASCII(Byte b)
	{
		List<Byte> ret = new ArrayList<Byte>();
		int v = b.byteValue() & 0xFF;
		ret.add(Byte.valueOf(hexArray[v >>> 4]));
		ret.add(Byte.valueOf(hexArray[v & 0x0F]));
		return ret;
	}
	
	/**
	 * Decode from two bytes the value of ONE byte into its HEX value
	 */
	public static Byte decodeFromHEXASCII(List<Byte> b)
	{
		// Only the first two elements are read. Any further elements are ignored.
		return (byte) ((Character.digit(b.get(0).byteValue(), 16) << 4)+ Character.digit(b.get(1).byteValue(), 16));
	}
	
	/**
	 * Encode bytes in HEX ASCII value
	 */
	public static List<Byte> encodeBytesInHEXASCII(List<Byte> data)
	{
		List<Byte> ret = new ArrayList<Byte>();
		for (int i = 0; i < data.size(); i++)
		{
			int v = data.get(i).byteValue() & 0xFF;
			ret.add(Byte.valueOf(hexArray[v >>> 4]));
			ret.add(Byte.valueOf(hexArray[v & 0x0F]));
		}
		return ret;
	}
	
	/**
	 * Decode bytes from HEX ASCII value
	 */
	public static List<Byte> decodeBytesFromHEXASCII(List<Byte> data)
	{
		List<Byte> ret = new ArrayList<Byte>();
		int size = data.size();
		// An odd size throws on the last pair.
		for (int i = 0; i < size; i+=2)
		{
			Byte b = (byte) ((Character.digit(data.get(i).byteValue(), 16) << 4)+ Character.digit(data.get(i+1).byteValue(), 16));
			ret.add(b);
		}
		return ret;
	}
	
	
	/**
	 * Allow to know if a string parameter is an integer or not
	 */
	public static boolean isInteger( String str )
	{
		return isInteger(str, 10);
	}
	
	/**
	 * Allow to know if a string parameter is an integer or not
	 * Use a specific base
	 */
	public static boolean isInteger( String str, int radix ) 
	{
		//Filter obvious case
		if(str.isEmpty())
			return false;
		
		// A '-' is accepted only at index 0. Length is never checked, so "99999999999" is true
		// even though it does not fit in an int.
		for (int i = 0; i < str.length(); i++) 
		{
			if (i == 0 && str.charAt(i) == '-') 
			{
	            if(str.length() == 1) 
	                return false;
	            else 
	                continue;
	        }
	
			if (Character.digit(str.charAt(i), radix) < 0) 
				return false;
		}
		return true;
	}
}
