package com.brirerex.ble2;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Traces management
 *
 */
public class Tracer
{
	//Singleton
	private static Tracer m_instance = new Tracer();
	//limit size of the message list
	public int LIMIT_SIZE = 1024;
	
	/**
	 * List of possible type for logs
	 *
	 */
	public enum TraceType {
		NONE,
		ERROR,
		DEBUG,
		INFO
	};
	
	//Message list
	private ArrayList<String> m_lMessages = new ArrayList<String>();
	
	//Date formatter
	SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

	/**
	 * Private Constructor
	 */
	private Tracer(){}
	
	public static Tracer getInstance()
	{
		// Created eagerly, so every caller shares one message list.
		return m_instance;
	}
	
	/**
	 * Remove and return the oldest message
	 */
	public synchronized String peakLast()
	{
		if(m_lMessages.size()==0)
			return null;
		
		// Index 0 holds the oldest message, since addLog appends at the end.
		String last = m_lMessages.get(0);
		m_lMessages.remove(last);
		return last;
	}
	
	/**
	 * Get the messages of the trace list
	 */
	public ArrayList<String> getMessages()
	{
		// This is the live list, and later addLog and peakLast calls change it.
		return m_lMessages;
	}
	
	/**
	 * Add a new trace message to the list
	 */
	public synchronized void addLog(TraceType type, String msg)
	{
		Calendar cal = Calendar.getInstance();
		String now = df.format(cal.getTime());
		m_lMessages.add(now+"      "+type.toString()+"      "+msg);
		Log.d("Tracer."+type.toString(), msg);
		
		//Keep the list under the size limit
		if (LIMIT_SIZE > 0 && m_lMessages.size() > LIMIT_SIZE)
			m_lMessages.remove(0);
	}
}
