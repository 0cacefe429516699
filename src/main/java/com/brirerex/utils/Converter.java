package com.brirerex.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provide various conversion operations from
 * 
 * - bytes to string
 * - bytes to hex ascii
 * - list of bytes to string
 */
public class Converter
{
	/**
	 * Hex as Ascii value to bytes encoding
	 */
	final protected static byte[] hexArray = {
													48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70												 
											  }; 
	
	/**
	 * Creates an array of short from an array of byte.
	 *
	 * @param p_bytes List of bytes
	 * @return List of shorts
	 */
	public static short[] byteArrayToShortArray(byte[] p_bytes)
	{
		if(p_bytes == null)
			return null; // Nothing bytes in the input param

		short[] shorts = new short[p_bytes.length];	
		// Masking stores each byte as 0..255, so byte -1 becomes 255.
		for (int i=0; i < p_bytes.length; i++)
			shorts[i] = (short)(p_bytes[i] & 0xFF); 
		
		return shorts;
	}

	/**
	 * Creates an array of byte from an array of short.
	 *
	 * @param p_shorts List of shorts
	 * @return List of bytes
	 */
	public static byte[] shortArrayToByteArray(short[] p_shorts)
	{
		if(p_shorts == null)
			return null; // Nothing bytes in the input param

		byte[] bytes = new byte[p_shorts.length];	
		// The cast keeps only the low 8 bits: 255 becomes -1 and 256 becomes 0. Values in 0..255
		// round-trip with byteArrayToShortArray.
		for (int i=0; i < p_shorts.length; i++)
			bytes[i]= (byte)p_shorts[i]; 
		
		return bytes;
	}	
	
	/**
	 * Creates an uppercase hexadecimal String from the bytes.
	 *
	 * @param p_bytes List of bytes
	 * @return A string built with the list of bytes
	 */
	public static String bytesToByteString(byte[] p_bytes)
	{
		// Empty input returns null, not an empty string.
		if(p_bytes == null || p_bytes.length == 0)
			return null;

		char[] hexChars = new char[p_bytes.length * 2];
		int v;
	    for ( int j = 0; j < p_bytes.length; j++ )
	    {
	        // The mask gives v in 0..255, so v >>> 4 and v & 0x0F are both 0..15. Without it, a
	        // negative byte would index outside hexArray. For example 0xAB gives indexes 10 and
	        // 11.
	        v = p_bytes[j] & 0xFF;
	        hexChars[j * 2]   =  (char) hexArray[v >>> 4];
	        hexChars[j * 2 + 1] =  (char) hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Creates a string representing in hexadecimal value the first numToConvert bytes in the array buffer
	 * 
	 * Resulting string is hexadecimal ASCII encoded 
	 * 
	 * @param buffer Values to represent as HEX
	 * @param numToConvert Number of values to represent as HEX
	 * @return Hexadecimal string, or null on invalid input
	 */
	public static String byteArrayToHex(byte[] buffer,int numToConvert)
	{
		// Callers must keep numToConvert <= buffer.length. A non-empty buffer with numToConvert 0
		// returns "", but an empty buffer returns null.
		if(buffer == null || buffer.length == 0 || numToConvert < 0)
			return null;
		
		StringBuilder hexEncodedBuffer = new StringBuilder();
		
		// Each byte gives two lowercase digits, unlike the uppercase output of bytesToByteString.
		for (int j = 0; j < numToConvert; j++ )
			hexEncodedBuffer.append(String.format("%02x", buffer[j] & 0xff));

		return hexEncodedBuffer.toString();
	}
	
	/**
	 * Hex as String ASCII encoded conversion of value
	 * 
	 * @param value Raw value to convert
	 * @return Corresponding string ASCII  encoded 
	 */
    public static String byteToHex(byte value)
    {
        // This gives two lowercase digits, so byte -1 becomes "ff" and 10 becomes "0a".
        return String.format("%02x", value & 0xff);
    }	
	
	/**
	 * List of bytes encapsulated as Byte to simple list of bytes
	 * @param byteList List of bytes to convert
	 * @return List of bytes
	 */
	public static byte[] byteListToByteArray(List<Byte> byteList)
	{
		// A null list, or a null element on unboxing, throws NullPointerException.
		int count = byteList.size();
		byte [] byteArray = new byte[count];
		
		for (int i = 0; i < count ; i++)		
			byteArray[i] = byteList.get(i);

		return byteArray;
	}

	/**
	 * Simple list of bytes to list of bytes encapsulated as Byte
	 * @param byteArray List of bytes to convert
	 * @return List of bytes
	 */
	public static List<Byte> byteArrayToByteList(byte [] byteArray)
	{
		// A null array throws NullPointerException.
		int count = byteArray.length;
		List<Byte> byteList = new ArrayList<Byte>();
		for (int i = 0; i < count ; i++)		
			byteList.add(byteArray[i]);

		return byteList;
	}	
	
	/**
	 * Creates a hexadecimal String from a list of bytes
	 * @param bytes Values to convert to string
	 * @return String built with list of bytes
	 */
	public static String bytesToByteString(List<Byte> bytes)
	{
		// Unlike the array overload, an empty list gives "" instead of null, and a null list
		// throws.
		char[] hexChars = new char[bytes.size() * 2];
	    for ( int j = 0; j < bytes.size(); j++ )
	    {
	        int v = bytes.get(j) & 0xFF;
	        hexChars[j * 2]   =  (char) hexArray[v >>> 4];
	        hexChars[j * 2 + 1] =  (char) hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Creates a new string from a list of byte, transcoding value to string char
	 * @param bytes List of bytes to transcode to string
	 * @return String build with list of bytes
	 */
	public static String byteListToString(List<Byte> bytes)
	{
		char[] asciiChars = new char[bytes.size()];
	    for ( int j = 0; j < bytes.size(); j++ )
	    {
	        // Each byte is cast straight to char with sign extension, so only 0..127 map as ASCII.
	        // Byte 0x80 becomes char 0xFF80.
	        asciiChars[j]   =  (char) bytes.get(j).byteValue();
	    }
		
	    return new String(asciiChars);
	}
	
	/**
	 * Creates a list of bytes from string HEX encoded
	 * @param hexaAscii String to convert, string must be HEX ASCII encoded
	 * @return List of bytes corresponding to the string HEX ASCII encoded
	 */
	public static List<Byte> byteStringToByteList(String hexaAscii)
	{
		// The string must have even length, or charAt(i + 1) throws. A non-hex character makes
		// Character.digit return -1 and corrupts that byte without error. "1A" gives 26.
		int len = hexaAscii.length();
		List<Byte> data = new ArrayList<Byte>();
	    for (int i = 0; i < len; i += 2)
	        data.add( (byte)((Character.digit(hexaAscii.charAt(i), 16) << 4)
	                             + Character.digit(hexaAscii.charAt(i+1), 16)) );
	    return data;	    
	}	
	

	/**
	 * Creates an array of bytes from string HEX encoded
	 * @param hexaAscii String to convert, string must be HEX ASCII encoded
	 * @return Array of bytes corresponding to the string HEX ASCII encoded
	 */
	public static byte[] byteStringToBytes(String hexaAscii)
	{
		int len = hexaAscii.length();
		// len / 2 truncates, but an odd length still throws on the last charAt.
		byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2)
	        data[i / 2] = (byte) ((Character.digit(hexaAscii.charAt(i), 16) << 4)
	                             + Character.digit(hexaAscii.charAt(i+1), 16));
	    return data;	    
	}
	
	/**
	 * Encode a byte in 2 bytes corresponding to both characters for each hex value in the original byte
	 * 
	 * @param b Byte to encode in HEXA ASCII (result is 2 bytes)
	 * @return Encoded byte in bytes ASCII character for each HEX value
	 */
	public static List<Byte> encodeInHEXASCII(Byte b)
	{
		List<Byte> hexaASCII = new ArrayList<Byte>();
		
		// The result holds two ASCII digits, high nibble first. A null b throws on unboxing.
		int v = b & 0xFF;
		hexaASCII.add(hexArray[v >>> 4]);
		hexaASCII.add(hexArray[v & 0x0F]);
		
		return hexaASCII;
	}

	/**
	 * Decode HEX as ASCII (The list of bytes must be 2 bytes length)
	 * @param b Bytes to decode to HEX byte (byte will be decode to HEX from 2 bytes to single byte)
	 * @return Decoded HEX ASCII byte 
	 */
	public static Byte decodeFromHEXASCII(List<Byte> b)
	{
		// Only the first two elements are read. Extra elements are ignored, and fewer than two
		// throw IndexOutOfBoundsException.
		return (byte) ((Character.digit(b.get(0), 16) << 4)
		         + Character.digit(b.get(1), 16));		
	}
	
	/**
	 * Encode a list of byte in HEX ASCII byte encoded
	 * @param bytes list of bytes to encode (2 bytes HEX ASCII encoded for each byte in input)
	 * @return Bytes encoded in HEX ASCII 
	 */
	public static List<Byte> encodeBytesInHEXASCII(List<Byte> bytes)
	{
		// The output is twice as long as the input, with the high nibble of each byte first.
		List<Byte> hexaASCII = new ArrayList<Byte>();
		for (int i =0; i < bytes.size(); i++)
		{
			int v = bytes.get(i) & 0xFF;
			hexaASCII.add(hexArray[v >>> 4]);
			hexaASCII.add(hexArray[v & 0x0F]);			
		}	
		
		return hexaASCII;
	}
	
	/**
	 * Decode a list of HEX ASCII encoded bytes to bytes corresponding to the numeric byte value
	 * @param bytes HEX ASCII encoded bytes to decode
	 * @return Bytes decoded from HEX ASCII to bytes corresponding to the numeric byte value
	 */
	public static List<Byte> decodeBytesFromHEXASCII(List<Byte> bytes)
	{
		List<Byte> decodedBytes = new ArrayList<Byte>();
		int size = bytes.size();
		
		// Elements are read in pairs, so an odd size throws on get(i + 1).
		for (int i = 0; i < size; i += 2)
			decodedBytes.add((byte)((Character.digit(bytes.get(i), 16) << 4)
		         + Character.digit(bytes.get(i + 1), 16)));
		
		return decodedBytes;
	}
	
	/**
	 * Function to check if a character can be convert to integer 
	 * 
	 * Param can be negative
	 * 
	 * @param str
	 * @return If the character can entirely be converted to integer
	 */
	public static boolean isInteger(String str)
	{
		// Radix 10 is used.
		return isInteger( str, 10 );
	}
	
	/** 
	 * Function to check if a character can be convert to integer
	 * 
	 * Param can be negative
	 * 
	 * @param input String
	 * @param radix Radix
	 * @return If the character can entirely be converted to integer
	 */
	public static boolean isInteger(String input, int radix)
	{
		// A null input throws, and an empty string returns false.
		if( input.isEmpty() )
			return false;

		for( int i = 0; i < input.length(); i++ )
		{
			// A minus sign is allowed only first and not on its own: "-" is false and "-12" is
			// true. A '+' or whitespace fails the digit check.
			if( i == 0 && (input.charAt( i ) == '-') )
			{
				if( input.length() == 1 )
					return false;
				else
					continue;
			}

			// Character.digit returns -1 for characters outside the radix, such as 'a' in radix
			// 10.
			if( Character.digit( input.charAt( i ), radix ) < 0 )
				return false;
		}

		// Only characters are checked, not magnitude, so a digit string too large for int still
		// returns true.
		return true;
	}
}
