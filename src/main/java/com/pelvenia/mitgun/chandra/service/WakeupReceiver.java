/*
 * On each broadcast, starts a location query and post only when the GPS provider is enabled;
 * otherwise it just logs.
 */
package com.pelvenia.mitgun.chandra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public class WakeupReceiver extends BroadcastReceiver
{
	public void onReceive(Context ctx, Intent intent)
	{
		Log.i("WakeupReceiver.onReceive",	 "onReceive called at " + System.currentTimeMillis());		
		LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean satelliteBased 	= lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!satelliteBased)
		{
			Log.i("WakeupReceiver.onReceive",	 
				"Stopped querying for, and posting GPS location, since GPS is turned off in settings");
		}
		else
		{
			// A new dispatcher is created per broadcast, so its interval and distance restart at
			// the defaults, and its Handler binds to this callback's thread.
			LocationDispatcher locdsp = new LocationDispatcher(ctx);
			locdsp.queryLocationAndPost();
		}
	}
}
