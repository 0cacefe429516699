package com.brirerex.utils;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Simple singleton logging system for inform using log messages
 * 
 * Up to 4 levels are available : error, warning, info, debug
 * 
 * When an log message is sent, all listeners to Logger object receive a notification
 * 
 */
public class Logger 
{
	
    /**
     * The instance is created lazily by getInstance with no synchronization, so the first call
     * should come from a single thread.
     */
    static Logger 	instance    = null;
    static boolean 	initialized = false;
        
    public interface LoggerListener
    {
        public void eventLog(int p_level, String p_message);
    }
    
    /**
     * A higher number is more verbose. A message is emitted when level >= its own value, so level
     * 2 passes errors and warnings only.
     */
    public static final int		LOG_ERR_LVL         = 1;
    public static final int		LOG_WARNING_LVL     = 2;
    public static final int		LOG_INFO_LVL        = 3;
    public static final int		LOG_DEBUG_LVL       = 4;
    
    /**
     * Listeners are called synchronously on the logging thread, in registration order.
     */
    private List<LoggerListener> listeners = new ArrayList<Logger.LoggerListener>(); 
    
    private int level;

	/**
	 * Builds unique instance of singleton
	 */
	private Logger()
	{	    	
	    
		// initialized is always false here, since only getInstance constructs, so level always
		// starts at LOG_DEBUG_LVL.
		if (!initialized)
        {        	
			level  	= LOG_DEBUG_LVL;
        }
	}
	
	/**
	 * Gets instance of singleton
	 * @return Return unique instance of singleton
	 */
	public  static Logger getInstance()
	{
 		if (!initialized)
        {
			instance = new Logger();
		   initialized = true;
        }
	
 		return instance;
	}
	
	/**
	 * Adds specified listener to list of listeners
	 * @param p_listener Listener to add
	 */
    public void addEventListener(LoggerListener  p_listener)
    {
        // Duplicate registrations are ignored, so each listener receives a message once.
        if(listeners.contains(p_listener))
            return; //Already contains the listener
        else
            listeners.add(p_listener);
    }
	
	/**
	 * Removes specified listener to list of listeners
	 * @param p_listener Listener to remove
	 */
    public void removeEventListener(LoggerListener  p_listener)
    {
    	// Removing a listener that was never added changes nothing.
    	listeners.remove(p_listener);
    }
	
    /**
     * Sets the current level of log
     * @param level to define
     */
    public void setLevel(int level)
    {
    	// The level is not range-checked. Zero or below silences everything, and values above 4
    	// act like debug.
    	this.level = level;
    }
    
	/**
	 * Generate output to system console, always at debug priority
	 * @param p_message Message to output in console
	 */
    private void printLog(String p_message)
    {
    	String tag = "Logger";

    	// The switch is on a constant, so every message goes to Log.d whatever its level. The
    	// prefix in the text is the only level marker.
    	switch (LOG_DEBUG_LVL)
    	{
            case LOG_ERR_LVL:
            	Log.e(tag, p_message);
            	break;    		
            	
            case LOG_WARNING_LVL:
            	Log.w(tag, p_message);
            	break;
            	
            case LOG_INFO_LVL:
            	Log.i(tag, p_message);
            	break;
            	
            case LOG_DEBUG_LVL: 
            	Log.d(tag, p_message);	
            	break;
            	
            default:
            	Log.i(tag, p_message);
            	break;
    	}
    }

    /**
     * Generate an error log
     * @param p_message Message to output
     */
    public void logError(String p_message)
    {
    	if(level >= LOG_ERR_LVL)
    	{
    		printLog("ERROR: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime()) + " : " + p_message + "\n");
           	// Listeners get the bare message without prefix or timestamp. They must not add or
           	// remove listeners inside eventLog, because the list is walked by index.
           	for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).eventLog(LOG_ERR_LVL, p_message);    		
    	}
    }

    /**
     * Generate an error log
     * @param p_function Function name to output
     * @param p_message Message to output
     */
    public void logError(String p_function, String p_message)
    {
    	// The "function: message" string is built before the level check, so it is built even when
    	// filtered out.
    	logError(p_function+": "+p_message);
    }
    
    /**
     * Generate a warning log
     * @param p_message Message to output
     */
    public void logWarning(String p_message)
    {
    	if(level >= LOG_WARNING_LVL)
    	{
    		printLog("WARNING: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime()) + " : " + p_message + "\n");
           	for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).eventLog(LOG_WARNING_LVL, p_message);    
    	}
    }

    /**
     * Generate a warning log
     * @param p_function Function name to output
     * @param p_message Message to output
     */
    public void logWarning(String p_function, String p_message)
    {
    	logWarning(p_function+": "+p_message);
    }
    
    /**
     * Generate an info log
     * @param p_message Message to output
     */
    public void logInfo(String p_message)
    {
    	if(level >= LOG_INFO_LVL)
    	{
    		printLog("INFO: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime()) + " : " + p_message + "\n");
           	for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).eventLog(LOG_INFO_LVL, p_message);       		
    	}
    }

    /**
     * Generate an info log
     * @param p_function Function name to output
     * @param p_message Message to output
     */
    public void logInfo(String p_function, String p_message)
    {
    	logInfo(p_function+": "+p_message);
    }

    /**
     * Generate a debug log, listeners are not notified
     * @param p_message Message to output
     */
    public void logDebug(String p_message)
    {
    	// Debug output goes to the console only, and listeners are never notified.
    	if(level >= LOG_DEBUG_LVL)
    	{
    		printLog("DEBUG: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime()) + " : " + p_message + "\n");    		
    	}    	
    }

    /**
     * Generate a debug log
     * @param p_function Function name to output
     * @param p_message Message to output
     */
    public void logDebug(String p_function, String p_message)
    {
    	logDebug(p_function+": "+p_message);
    }

}
