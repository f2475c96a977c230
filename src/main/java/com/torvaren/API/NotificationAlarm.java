/*
 * Runs on each alarm broadcast and posts a subscription-end notification. It first refreshes the
 * shared AppState, then builds the notification and posts it under a fixed tag and id, so each
 * alarm replaces the previous one. It counts the broadcasts on AppState.instance, and after the
 * third it cancels the repeating alarm that delivers them.
 */
package com.torvaren.API;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarm extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Any failure during refresh is printed and ignored, so the notification is still
			// posted.
			AppState.instance.refresh(null, null);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.icon; 
	    CharSequence tickerText = "INFINIT'GAME";
	    long when = System.currentTimeMillis();
	    Notification notification = new Notification(icon, tickerText, when);
	    // The defaults flags are ORed together, so sound, lights and vibration all apply.
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;
	    CharSequence contentTitle = "INFINIT'GAME";
	    CharSequence contentText = context.getString(R.string.subscription_end);
	    Intent notificationIntent = new Intent(AppState.instance.context, ViewMenu.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(AppState.instance.context, 0, notificationIntent, 0);
	    // recoverBuilder starts from the legacy notification, keeping its icon, ticker, time and
	    // defaults, and then adds title, text and tap target.
	    notification = Notification.Builder.recoverBuilder(AppState.instance.context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
	    notificationManager.notify("infinitgame_subscription_end",1,notification);	
	
	    // Stop the repeating alarm once the notification has been shown three times
	    AppState.instance.notificationCount += 1;
	    // The count lives on AppState.instance because a receiver object serves only one
	    // broadcast; for example the third broadcast brings it to 3, and that cancels the alarm.
	    if(AppState.instance.notificationCount >= 3)
	    {
	    	// The cancel only takes effect if request code 777 and this intent match the
	    	// PendingIntent the alarm was scheduled with.
	    	PendingIntent sender = PendingIntent.getBroadcast(context, 777, new Intent(context, NotificationAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT);
	    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	am.cancel(sender);
	    }
	}
}
