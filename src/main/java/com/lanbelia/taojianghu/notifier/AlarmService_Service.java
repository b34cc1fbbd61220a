package com.lanbelia.taojianghu.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanbelia.taojianghu.R;
import com.lanbelia.taojianghu.WareDetailActivity;
import com.lanbelia.taojianghu.model.Feed;

/**
 * Started by the alarm that AlarmNotifier.setAlarmScheduler sets for a group-buy deal. It tells
 * the user through the status bar that the deal's time has come, the notification opening the
 * deal's detail screen, and then stops.
 */
public class AlarmService_Service extends Service {

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// A restarted service gets no intent, and then there is no deal to tell about.
		Feed feed = intent != null ? (Feed) intent.getParcelableExtra("feed") : null;
		if (feed != null && feed.ware != null) {
			notifyWare(feed);
		}
		stopSelf(startId);
	}
	
	private void notifyWare(Feed feed) {
		
		NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String text = "您关注的聚划算“" + feed.ware.title + "”时间到了";
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(R.drawable.icon_small, text, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent();
		intent.setClass(this, WareDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("back", "聚划算");
		intent.putExtra("title", "商品详情");
		intent.putExtra("feed", feed);
		// Each deal has its own request code and notification id, so two deals keep two entries.
		int id = (int) feed.ware._id;
		notification.contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = AlarmNotifier.setLatestEventInfo(this, getText(R.string.app_name),
				text, 0, R.drawable.icon_small, when);
		
		mNotificationMgr.notify(id, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
