/*
 * Registers NotificationAlarm as a daily repeating broadcast alarm and fires it three times
 * through the shadow AlarmManager. After each firing the main looper is run, then
 * AppState.instance.notificationCount is checked. The test then checks the notification's text,
 * title and target activity. Finally it checks that no alarm is left scheduled.
 */
package com.torvaren.API;

import static com.torvaren.API.Client.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The subscription-end alarm posts its notification and stops at the third. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmTest {
	@Test
	public void postsNotificationAndStopsAtTheThird() throws Exception {
		Activity game = newDevice();
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now and the alarm repeats daily, so peekNextScheduledAlarm finds it
		// at once.
		alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
				PendingIntent.getBroadcast(game, 777, new Intent(game, NotificationAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT));
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int shown = 1; shown <= 3; shown++) {
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
			assertNotNull("alarm before notification " + shown, alarm);
			// Firing delivers the broadcast. The idle lets the receiver run on the main looper
			// before the count is read.
			shadowOf(alarms).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown, AppState.instance.notificationCount);
		}
		// The notification is looked up by the tag and id 1 it is posted under.
		Notification notification = shadowOf(notifications).getNotification("infinitgame_subscription_end", 1);
		assertEquals(string(R.string.subscription_end), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("INFINIT'GAME", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(ViewMenu.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// A null result means the third firing left no alarm scheduled, so the count stops at 3.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
