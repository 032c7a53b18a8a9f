/*
 * A broadcast receiver that, on each broadcast it receives, logs the current time and sends a new
 * implicit broadcast with action "time to write". getTimeString formats that time on a 12-hour
 * clock.
 */
package com.melsavo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class RepeatingProfileAlarmService extends BroadcastReceiver {

	public static final String CUSTOM_INTENT = "time to write";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("REPEAT","time=" + getTimeString());


		Intent csIntent=new Intent();
		csIntent.setAction(CUSTOM_INTENT);

		context.sendBroadcast(csIntent);
	}

	static public String getTimeString() {
		String time;
		/* Format Hours, Minutes and Seconds to a two digit string */
		Calendar c = Calendar.getInstance();
		// AM_PM 0 means before noon; Calendar.HOUR runs 0 to 11, so 14:07:03 gives "02:07:03pm"
		// and noon gives "00:00:00pm".
		if(c.get(Calendar.AM_PM)==0) {
			time=new String(String.format("%02d:%02d:%02dam",c.get(Calendar.HOUR),c.get(Calendar.MINUTE),c.get(Calendar.SECOND)));
		} else {
			time=new String(String.format("%02d:%02d:%02dpm",c.get(Calendar.HOUR),c.get(Calendar.MINUTE),c.get(Calendar.SECOND)));
		}
		return time;
	}

}
