/*
 * Tests HomeActivity's five tabs, the highlight on the chosen tab's indicator and the exit dialog
 * shown on back, then follows a tap on AlarmNotifier.notify's notification into PersonalActivity.
 * personalTabAfterTap posts the notification, starts HomeActivity with the intent the notification
 * wraps, and returns the personal tab's content intent. assertShown builds a PersonalActivity from
 * that intent and checks which of its tabs is current and highlighted. No stub server is used
 * here.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.lanbelia.taojianghu.notifier.AlarmNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * TAGS and SCREENS are parallel and in tab order: the tab at index i shows the screen at index
	 * i.
	 */
	private static final String[] TAGS = { "personal", "juhuasuan", "share", "daren", "more" };
	private static final Class<?>[] SCREENS = { PersonalActivity.class, JuHuaSuanActivity.class,
			ShareActivity.class, DarenActivity.class, MoreActivity.class };

	@Test
	public void homeHasFiveTabsHighlightsTheChosenAndBackAsksToExit() {
		HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
		TabHost host = activity.getTabHost();
		for (int i = 0; i < TAGS.length; i++) {
			assertEquals(SCREENS[i].getName(),
					shadowOf(shadowOf(host).getSpecByTag(TAGS[i])).getContentAsIntent().getComponent().getClassName());
		}
		// At start the first tab is current, and only its indicator has a background.
		assertHighlighted(host, 0);
		host.setCurrentTab(3);
		assertHighlighted(host, 3);

		// A single ACTION_DOWN of the back key brings up the dialog, and the activity is not
		// finishing yet.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您想现在退出淘江湖吗？", shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the click run before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationTapOpensHomeWithThePersonalTabsFlag() {
		Intent invite = personalTabAfterTap(true, false);
		assertTrue(invite.getBooleanExtra("invite", false));
		assertFalse(invite.hasExtra("message"));
		// The personal tab built from it shows the friend page, highlighted.
		assertShown(invite, "friend");

		Intent message = personalTabAfterTap(false, true);
		// getBooleanExtra with a default of true returns false only when the extra is present and
		// set to false.
		assertFalse(message.getBooleanExtra("invite", true));
		assertTrue(message.getBooleanExtra("message", false));
		assertShown(message, "message");
	}

	private static void assertShown(Intent intent, String tag) {
		// The personal tab's intent is used as it stands to build the PersonalActivity.
		TabHost host = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get().getTabHost();
		assertEquals(tag, host.getCurrentTabTag());
		// The highlighted tab's indicator has a background, and the "new" tab's has none.
		assertNotNull(indicator(host, tag).getBackground());
		assertNull(indicator(host, "new").getBackground());
	}

	/** Posts AlarmNotifier's notification, starts HomeActivity with what a tap on it starts. */
	private static Intent personalTabAfterTap(boolean invite, boolean message) {
		Context context = RuntimeEnvironment.getApplication();
		AlarmNotifier.notify(context, invite, message, 1);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// getSavedIntent gives the intent wrapped by the PendingIntent, which is what a tap would
		// start.
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
		return shadowOf(shadowOf(home.getTabHost()).getSpecByTag("personal")).getContentAsIntent();
	}

	private static void assertHighlighted(TabHost host, int chosen) {
		for (int i = 0; i < TAGS.length; i++) {
			// The message names the tab that fails, and each indicator must have a background
			// exactly when it is the chosen one.
			assertEquals(TAGS[i], i == chosen, indicator(host, TAGS[i]).getBackground() != null);
		}
	}

	private static View indicator(TabHost host, String tag) {
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
	}
}
