/*
 * Hosts a two-tab pager, Status and Configuration, for one device. A TabsPagerAdapter built from
 * the child fragment manager supplies the pages. Two listeners keep tab taps and page swipes in
 * step.
 */
package com.brirerex.easy3.application.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirerex.easy3.R;
import com.brirerex.easy3.application.tabs.TabsPagerAdapter;
import com.brirerex.easy3.device.Easy3Device;

public class DeviceTabsFragment extends Fragment {

    private Easy3Device mEasy;

    /**
     * Exists only after onCreateView; until then setDevice just stores the device.
     */
    TabsPagerAdapter PagerAdapter;
    TabLayout        TabsLayout;
    ViewPager        TabsViewPager;

    public DeviceTabsFragment() {
        // Required empty public constructor
    }

    public static DeviceTabsFragment newInstance()  {
        DeviceTabsFragment fragment = new DeviceTabsFragment();
        return fragment;
    }

    /**
     * Works before or after view creation: before, onCreateView passes mEasy to the new adapter;
     * after, the device is forwarded to the existing adapter.
     */
    public void setDevice(Easy3Device easy) {
        mEasy = easy;
        if (PagerAdapter != null) {
            PagerAdapter.setDevice(mEasy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_tabs, container, false);

        // Init tabs
        TabsLayout = view.findViewById(R.id.tab_layout);
        TabsLayout.addTab(TabsLayout.newTab().setText("Status"));
        TabsLayout.addTab(TabsLayout.newTab().setText("Configuration"));
        TabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Setup pager
        TabsViewPager = view.findViewById(R.id.pager);


        // The adapter gets the tab count, 2 here, so pages and tabs stay one to one.
        PagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), TabsLayout.getTabCount(), mEasy);
        TabsViewPager.setAdapter(PagerAdapter);


        // Swipes update the selected tab, and the listener below turns tab taps into page changes.
        TabsViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(TabsLayout));
        TabsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TabsViewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
    }
}
