package com.belvoto.filemanager.fragment;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.belvoto.transfer.utils.StatsLogger;

/**
 * Every call to onDrawerOpened() runs the superclass behaviour first and then logs event_FM_ShowDrawer.
 */
public final class NavigationDrawerFragment$3
		extends DrawerLayout.SimpleDrawerListener
{

	final NavigationDrawerFragment fragment;

	public NavigationDrawerFragment$3(NavigationDrawerFragment navigationdrawerfragment)
	{
		super();
		fragment = navigationdrawerfragment;
	}

	@Override
	public final void onDrawerOpened(View view)
	{
		super.onDrawerOpened(view);
		StatsLogger.logEvent("event_FM_ShowDrawer");
	}
}
