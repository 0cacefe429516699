/*
 * Supplies the pages for a tab pager: position 0 gets a new status fragment and position 1 a new
 * config fragment, each given the current device as it is created. The tab count is fixed at
 * construction, and setDevice only reaches fragments created after the call.
 */
package com.brirerex.easy3.application.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.application.fragments.DeviceTabConfigFragment;
import com.brirerex.easy3.application.fragments.DeviceTabStatusFragment;
import com.brirerex.easy3.device.Easy3Device;

public class TabsPagerAdapter extends FragmentStatePagerAdapter 
{
	private Easy3Device mEasy;
	
    // number of Tabs
    private int mNumOfTabs;
    /**
     * These hold the most recently created fragment of each kind and are replaced each time
     * getItem builds that position.
     */
    private DeviceTabConfigFragment mFragmentDeviceConfig ;
    private DeviceTabStatusFragment mFragmentDeviceStatus;
     
    /*
     * Constructor
     */
    public TabsPagerAdapter(FragmentManager fm, int numOfTabs, Easy3Device easy) 
    {
        super(fm);
        // getItem handles only positions 0 and 1, so with a count of 3 the pager would get null
        // for position 2.
        this.mNumOfTabs = numOfTabs;
    	this.mEasy = easy;
    }
    
    public void setDevice(Easy3Device easy) 
    {
    	// Already created fragments keep the device they were given.
    	this.mEasy = easy;
    }
    
    @Override
    public Fragment getItem(int position) 
    {

        switch (position) 
        {
            case 0:
            	Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabStatusFragment.newInstance() !");
            	mFragmentDeviceStatus = DeviceTabStatusFragment.newInstance();
            	mFragmentDeviceStatus.setDevice(mEasy);
                return mFragmentDeviceStatus;
            case 1:
            	Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabConfigFragment.newInstance() !");
            	mFragmentDeviceConfig = DeviceTabConfigFragment.newInstance();
            	mFragmentDeviceConfig.setDevice(mEasy);
                return mFragmentDeviceConfig;
            default:
            	return null;
        }
    }
 
    @Override
    public int getCount() 
    {
        return this.mNumOfTabs;
    }
}
