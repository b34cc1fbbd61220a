/*
 * Checks MoreActivity's four-row menu. Row 0 starts SettingsActivity with a title extra, rows 1
 * and 2 open confirmation dialogs for switching account and quitting, and row 3 shows the about
 * dialog.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	@Test
	public void rowsOpenSettingsConfirmationsAndAbout() {
		MoreActivity activity = Robolectric.setupActivity(MoreActivity.class);
		ListView list = activity.getListView();
		assertEquals(4, list.getAdapter().getCount());
		// Row 2's label is compared with the exit string from resources, so the order of the rows
		// is pinned.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(activity.getString(R.string.more_exit),
				((TextView) row.findViewById(R.id.more_list_name)).getText().toString());

		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("系统设置", intent.getStringExtra("title"));

		shadowOf(list).performItemClick(1);
		assertEquals("您想现在切换账号吗？", messageOfLatestDialog());
		shadowOf(list).performItemClick(2);
		assertEquals("您想现在退出淘江湖吗？", messageOfLatestDialog());
		shadowOf(list).performItemClick(3);
		assertEquals(activity.getString(R.string.about_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Asserts that the latest alert dialog is showing before returning its message, so each click
	 * must open its own dialog.
	 */
	private static String messageOfLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}
}
