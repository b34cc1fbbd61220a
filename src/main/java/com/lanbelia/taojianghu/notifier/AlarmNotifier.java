/*
 * Schedules one alarm per deal that starts AlarmService_Service once the deal's remaining time
 * runs out, and posts or clears the app's status-bar notification. setAlarmScheduler records each
 * PendingIntent in a static list, and cancelAlarmScheduler walks that list to cancel those alarms.
 * notify picks its text through getNotifyText, builds the view through setLatestEventInfo, and
 * adds vibration and sound according to the user's settings.
 */
package com.lanbelia.taojianghu.notifier;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.lanbelia.taojianghu.HomeActivity;
import com.lanbelia.taojianghu.PreferencesSettings;
import com.lanbelia.taojianghu.R;
import com.lanbelia.taojianghu.model.Feed;

import java.util.ArrayList;
import java.util.Date;

public class AlarmNotifier {

	/**
	 * Every notification uses this one id, so each notify call replaces the previous notification
	 * and cancelNotify removes it.
	 */
	private static final int NOTIFICATION_ID = 111000;
	/**
	 * The list is static, so it lasts as long as the process and every caller shares it;
	 * cancelAlarmScheduler cancels only the alarms held here.
	 */
	private static ArrayList<PendingIntent> mAlarmSenders = new ArrayList<PendingIntent>();

	public static void setAlarmScheduler(Context mContext, Feed feed) {
		
		// The deal's id as request code gives each deal its own PendingIntent, extras and alarm.
		PendingIntent alarmSender =  PendingIntent.getService(mContext, (int) feed.ware._id,
				new Intent(mContext, AlarmService_Service.class).putExtra("feed", feed), 0);
		
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot, so the trigger time must use the same clock
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+feed.ware.remainingTime, alarmSender);
		mAlarmSenders.add(alarmSender);
	}
	
	public static void cancelAlarmScheduler(Context mContext) {
		
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < mAlarmSenders.size(); i++) {
			PendingIntent alarmSender = mAlarmSenders.get(i);
			am.cancel(alarmSender);			
		}
		
	}
	
	public static void cancelNotify(Context mContext) {
		NotificationManager mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationMgr.cancel(NOTIFICATION_ID);
	}
	
	public static void notify(Context mContext, boolean invite, boolean message, int count) {
		
		NotificationManager mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any earlier notification under the same id is removed before the new one is built.
		mNotificationMgr.cancel(NOTIFICATION_ID);
		// When both flags are false, the ticker and body text are empty.
		String text = AlarmNotifier.getNotifyText(mContext, invite, message);
		
		Notification notification = new Notification(R.drawable.icon_small, text, System.currentTimeMillis());
		notification.icon = R.drawable.icon_small;
		// FLAG_AUTO_CANCEL makes the notification disappear once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
				
		Intent intent = new Intent();
		intent.setClassName(mContext, HomeActivity.class.getName());
		// Set PendingIntent
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// These extras mark the launch as coming from a notification and carry the invite flag.
		intent.putExtra("notify", true);
		intent.putExtra("invite", invite);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and overwrites its
		// extras, so a tap always carries the invite flag of the latest notify call.
		notification.contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Set RemoteViews into Notification
		notification.contentView = AlarmNotifier.setLatestEventInfo(mContext, 
            	mContext.getText(R.string.app_name), 
            	text, count, R.drawable.icon_small, System.currentTimeMillis());
		
		notification.when = System.currentTimeMillis();
		if (PreferencesSettings.isVibrateEnabled(mContext)) {
			// The pattern alternates off and on durations in ms: wait 100, buzz 250, wait 100,
			// buzz 500.
			notification.vibrate = new long[] {100, 250, 100, 500};
		}
		if (PreferencesSettings.isRingtoneEnabled(mContext)) {
			notification.sound = Uri.parse(PreferencesSettings.getRingtoneURI(mContext));
		}	
		mNotificationMgr.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Fills the custom status_bar_latest_event_content layout by hand. The icon is always set, but
	 * title, text, count and time are set only when given, so a null text, a zero count or a zero
	 * time leaves that view as the layout defines it.
	 */
	protected static RemoteViews setLatestEventInfo(
    		final Context context, 
    		final CharSequence contentTitle,
            final CharSequence contentText, 
            final int count, 
            final int iconId, 
            final long when) {
		
		final String packageName = context.getPackageName();
        final RemoteViews contentView = new RemoteViews(packageName, R.layout.status_bar_latest_event_content);
        contentView.setImageViewResource(R.id.icon, iconId);
        if (contentTitle != null) {
            contentView.setTextViewText(R.id.title, contentTitle);
        }
        if (contentText != null) {
            contentView.setTextViewText(R.id.text, contentText);
        }
        if (count != 0) {
            contentView.setTextViewText(R.id.count, String.valueOf(count));
        }
        if (when != 0) {
            // Show only the time for today, otherwise the date
            final java.text.DateFormat dateFmt = DateUtils.isToday(when) ?
                            DateFormat.getTimeFormat(context) :
                            DateFormat.getDateFormat(context);
            final Date dateTime = new Date(when);
            contentView.setTextViewText(R.id.time, dateFmt.format(dateTime));
        }
        return contentView;
    }

	/**
	 * Maps the two flags to text: invite alone gives the invite string, message alone gives the
	 * system string, both are joined with ", ", and neither gives "".
	 */
	protected static String getNotifyText(Context mContext, boolean isInvite, boolean isMessage) {
		
		String text = "";
		if(isInvite&&!isMessage) {
			text = mContext.getText(R.string.notify_invite_info).toString();
		} else if(!isInvite&&isMessage) {
			text = mContext.getText(R.string.notify_system_info).toString();
		} else if(isInvite&&isMessage) {
			text = mContext.getText(R.string.notify_invite_info) + ", " + mContext.getText(R.string.notify_system_info);
		}
		
		return text;
	}	
	
}
