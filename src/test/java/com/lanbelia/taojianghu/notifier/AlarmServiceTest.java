/*
 * Schedules two timed deals through AlarmNotifier and checks, through Robolectric's shadow
 * AlarmManager, that each got an alarm whose saved intent carries its own Feed. The next scheduled
 * alarm's intent then starts AlarmService_Service, as the fired alarm would. The posted
 * notification must name that deal and open WareDetailActivity with it, and the service must have
 * stopped itself.
 */
package com.lanbelia.taojianghu.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanbelia.taojianghu.WareDetailActivity;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.Ware;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	@Test
	public void firedDealAlarmPostsTheDealsNotification() {
		Context context = RuntimeEnvironment.getApplication();
		Feed deal = new Feed();
		deal.ware = new Ware();
		deal.ware._id = 801;
		deal.ware.title = "九阳豆浆机限时团购";
		// This deal is scheduled first and with the shorter time, and the assertions below expect
		// its alarm to be the one returned next.
		deal.ware.remainingTime = 60000;
		AlarmNotifier.setAlarmScheduler(context, deal);
		Feed later = new Feed();
		later.ware = new Ware();
		later.ware._id = 802;
		later.ware.remainingTime = 120000;
		AlarmNotifier.setAlarmScheduler(context, later);

		// Each deal has its own alarm, carrying that deal.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		Set<Long> scheduled = new HashSet<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Each alarm's PendingIntent is read back through its shadow to the intent it was made
			// from, whose Feed gives the deal's id.
			scheduled.add(((Feed) shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("feed")).ware._id);
		}
		assertEquals(new HashSet<Long>(Arrays.asList(801L, 802L)), scheduled);

		// The first alarm fires: its PendingIntent starts the service.
		Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		// create then startCommand runs the service as the system does when the alarm's
		// PendingIntent starts it.
		AlarmService_Service service = Robolectric.buildService(AlarmService_Service.class, fired)
				.create().startCommand(0, 1).get();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification is read back from the shadow NotificationManager.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertTrue(notification.tickerText.toString().contains("九阳豆浆机限时团购"));
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WareDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(801, ((Feed) opened.getParcelableExtra("feed")).ware._id);
		// The service is expected to have stopped itself by the end of startCommand rather than
		// staying started.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
