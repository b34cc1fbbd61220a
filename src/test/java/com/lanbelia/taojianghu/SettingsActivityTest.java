/*
 * Checks that the settings screen's switches and ringtone picker decide what AlarmNotifier's
 * notifications do. After each switch is clicked, notifyAndGet posts a notification and reads it
 * back from Robolectric's shadow NotificationManager, so its vibrate pattern and sound show what
 * the setting did. The picker's reply is handed to the activity through its shadow, as the system
 * picker would return it.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.lanbelia.taojianghu.notifier.AlarmNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void switchedSettingsChangeWhatTheNotificationDoes() {
		Intent start = new Intent().putExtra("title", "系统设置").putExtra("back", "更多");
		// setup runs the activity through create, start and resume, so its title bar already shows
		// the title extra.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();
		assertEquals("系统设置", ((TextView) activity.findViewById(R.id.title)).getText().toString());

		// Vibrating and the default notification sound are on until the user turns them off.
		Notification first = notifyAndGet(activity);
		assertNotNull(first.vibrate);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, first.sound);
		// Each click flips its stored preference, which PreferencesSettings then reads back.
		activity.findViewById(R.id.bansui_zhendong).performClick();
		assertFalse(PreferencesSettings.isVibrateEnabled(activity));
		assertNull(notifyAndGet(activity).vibrate);

		activity.findViewById(R.id.bansui_lingyin).performClick();
		assertNull(notifyAndGet(activity).sound);
		activity.findViewById(R.id.tixing_check).performClick();
		assertFalse(PreferencesSettings.isNotifyEnabled(activity));

		// A picked ringtone becomes the notification's sound once the ringtone is on again.
		activity.findViewById(R.id.xuanze_lingyin).performClick();
		// The ringtone row starts the system picker rather than choosing a sound itself.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		// The sound switch was turned off above, so this click turns it back on and the picked uri
		// becomes the sound.
		activity.findViewById(R.id.bansui_lingyin).performClick();
		assertEquals(picked, notifyAndGet(activity).sound);
	}

	private static Notification notifyAndGet(Context context) {
		AlarmNotifier.notify(context, true, false, 1);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().get(0);
	}
}
