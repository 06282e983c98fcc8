/*
 * Lazily created process-wide singleton that reports whether the screen is on through the system
 * PowerManager. It also holds a screen-off count that callers raise and reset to judge a standby
 * state.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.PowerManager;

public class ScreenManager
{

	private static ScreenManager instance = null;
	private final static int StandByStateAnchor = 2;
	private int screenOff_Counter = 0;
	private PowerManager powerManager = null;

	private ScreenManager(Context context)
	{
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Only the first call's context is used to fetch the PowerManager; later contexts are ignored.
	 */
	public static synchronized ScreenManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ScreenManager(context);
		}
		return instance;
	}

	public void increaseScreenOffCounter()
	{
		screenOff_Counter++;
	}

	public void clearScreenOffCounter()
	{
		screenOff_Counter = 0;
	}

	public boolean isStandByState()
	{
		// The count must exceed 2, so the third increase since the last clear reports standby.
		if (screenOff_Counter > StandByStateAnchor)
		{
			return true;
		}
		return false;
	}

	public boolean isScreenOn()
	{
		if (powerManager == null)
		{
			return false;
		}
		return powerManager.isScreenOn();
	}
}
