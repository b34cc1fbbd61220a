/*
 * Hosts the app's five bottom tabs in a TabActivity, where each tab starts its own activity
 * through an intent, and restyles the tab indicators whenever the selection changes. onCreate
 * reads the starting intent's notification flags first, so the personal tab's intent can carry
 * them. It then adds the tabs in a fixed order that setCurrentTab relies on by index. Tab changes
 * arrive through onTabChanged and go to setCurrentTab, which swaps the icons and the selected
 * background. The back key is caught to show an exit confirmation dialog, and onDestroy calls
 * AlarmNotifier.cancelNotify.
 */
package com.lanbelia.taojianghu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanbelia.taojianghu.notifier.AlarmNotifier;

import java.util.ArrayList;

public class HomeActivity extends TabActivity implements TabHost.OnTabChangeListener {

	private TabHost mTabHost;
	/**
	 * Indicator views in the order setupTabs adds them: 0 personal, 1 juhuasuan, 2 share, 3 daren,
	 * 4 more. setCurrentTab picks icons and backgrounds by these indices, so it needs all five
	 * entries present.
	 */
	private ArrayList<View> mTabViews;
	/**
	 * Set from the "notify" extra of the starting intent (and in onNewIntent); setupPersonalTab
	 * reads it when it builds the personal tab's intent.
	 */
	private boolean mFromNotifyBar = false;
	/**
	 * Holds the "invite" extra, read only when the intent came from the notification;
	 * setupPersonalTab passes it on and adds "message" when it is false.
	 */
	private boolean mInviteInfo = false;

	private static final int DIALOG_CONFIRM_EXIT = 100;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.home);

		mTabHost = getTabHost();

		mTabViews = new ArrayList<View>();
		// Must run before setupTabs, because setupPersonalTab reads the flags this sets; mTabHost
		// is already assigned at this point, so the invite extra is read as well.
		onNewIntent(getIntent());
		setupTabs();
		mTabHost.setOnTabChangedListener(this);
		// Runs after setupTabs because setCurrentTab reads all five entries of mTabViews; the
		// personal tab starts highlighted.
		setCurrentTab(TAB_PERSONAL);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// For later intents only these fields change; the personal tab's intent was built once in
		// onCreate and is not rebuilt here.
		mFromNotifyBar = intent.getBooleanExtra("notify", false);
		if (mTabHost != null && mFromNotifyBar) {
			mInviteInfo = intent.getBooleanExtra("invite", false);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AlarmNotifier.cancelNotify(this);
	}

	private final static String TAB_PERSONAL = "personal";
	private final static String TAB_JUHUASUAN = "juhuasuan";
	private final static String TAB_SHARE = "share";
	private final static String TAB_DAREN = "daren";
	private final static String TAB_MORE = "more";

	private void setCurrentTab(String tab) {

		// First resets every indicator to its plain icon, chosen by position, so the previously
		// selected tab loses its highlighted icon.
		for (int n = 0; n < mTabViews.size(); n++) {
			View view = mTabViews.get(n);
			TextView tv = (TextView) view.findViewById(R.id.tab_tag);
			Drawable d;
			if (n == 0)
				d = getResources().getDrawable(R.drawable.tab_home);
			else if (n == 1)
				d = getResources().getDrawable(R.drawable.tab_buy);
			else if (n == 2)
				d = getResources().getDrawable(R.drawable.tab_share);
			else if (n == 3)
				d = getResources().getDrawable(R.drawable.tab_daren);
			else
				d = getResources().getDrawable(R.drawable.tab_more);

			tv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		}

		// target is the selected index and target2 to target5 are the four others, whose
		// backgrounds get cleared; for TAB_SHARE that gives 2, then 0, 1, 3, 4. Any id other than
		// the first four falls to the last branch and selects index 4.
		int target = 0;
		int target2 = 1;
		int target3 = 2;
		int target4 = 3;
		int target5 = 4;
		if (tab.equals(TAB_PERSONAL)) {
			target = 0;
			target2 = 1;
			target3 = 2;
			target4 = 3;
			target5 = 4;
		} else if (tab.equals(TAB_JUHUASUAN)) {
			target = 1;
			target2 = 0;
			target3 = 2;
			target4 = 3;
			target5 = 4;
		} else if (tab.equals(TAB_SHARE)) {
			target = 2;
			target2 = 0;
			target3 = 1;
			target4 = 3;
			target5 = 4;
		} else if (tab.equals(TAB_DAREN)) {
			target = 3;
			target2 = 0;
			target3 = 1;
			target4 = 2;
			target5 = 4;
		} else {
			target = 4;
			target2 = 0;
			target3 = 1;
			target4 = 2;
			target5 = 3;
		}
		View view = mTabViews.get(target);
		view.setBackgroundResource(R.drawable.tab_selected_bg);
		TextView tv = (TextView) view.findViewById(R.id.tab_tag);
		Drawable d;
		// The selected tab gets the second variant of its icon, picked by the same id checks as
		// the index above.
		if (tab.equals(TAB_PERSONAL))
			d = getResources().getDrawable(R.drawable.tab_home2);
		else if (tab.equals(TAB_JUHUASUAN))
			d = getResources().getDrawable(R.drawable.tab_buy2);
		else if (tab.equals(TAB_SHARE))
			d = getResources().getDrawable(R.drawable.tab_share2);
		else if (tab.equals(TAB_DAREN))
			d = getResources().getDrawable(R.drawable.tab_daren2);
		else
			d = getResources().getDrawable(R.drawable.tab_more2);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		// Clearing the other four backgrounds removes tab_selected_bg from whichever tab held it
		// before.
		view = mTabViews.get(target2);
		view.setBackgroundDrawable(null);
		view = mTabViews.get(target3);
		view.setBackgroundDrawable(null);
		view = mTabViews.get(target4);
		view.setBackgroundDrawable(null);
		view = mTabViews.get(target5);
		view.setBackgroundDrawable(null);
	}

	private void setupTabs() {
		setupPersonalTab();
		setupJuhuasuanlTab();
		setupShareTab();
		setupDarenTab();
		setupMoreTab();
	}

	private void setupPersonalTab() {
		Intent intent;
		// Initialize a TabSpec for each tab and add it to the TabHost,
		intent = new Intent();
		intent.setClass(this, PersonalActivity.class);
		// Extras are added only for a notification launch: "invite" carries mInviteInfo, and
		// "message" is set true when the notification was not an invite.
		if (mFromNotifyBar) {
			intent.putExtra("invite", mInviteInfo);
			if (!mInviteInfo)
				intent.putExtra("message", true);
		}
		// Create a new TabSpec using tab host
		TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_PERSONAL);

		View tabview = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) tabview.findViewById(R.id.tab_tag);
		tv.setTextSize(12);
		tv.setText(R.string.tab_personal);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_home), null, null);
		tab.setIndicator(tabview);
		tab.setContent(intent);

		// The order of the add calls fixes each view's index in mTabViews, which must match the
		// icon order in setCurrentTab.
		mTabViews.add(tabview);

		mTabHost.addTab(tab);
	}

	private void setupJuhuasuanlTab() {
		Intent intent;
		// Initialize a TabSpec for each tab and add it to the TabHost,
		intent = new Intent();
		intent.setClass(this, JuHuaSuanActivity.class);
		TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_JUHUASUAN);
		View tabview = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) tabview.findViewById(R.id.tab_tag);
		TextView tv2 = (TextView) tabview.findViewById(R.id.tab_msg_count);
		// The badge shows the message count from LoginActivity.mBarInfo when it exists and is
		// above zero; otherwise it is invisible but still takes up its space.
		if (LoginActivity.mBarInfo != null && LoginActivity.mBarInfo.message > 0) {
			tv2.setText(String.valueOf(LoginActivity.mBarInfo.message));
		} else {
			tv2.setVisibility(View.INVISIBLE);
		}
		tv.setTextSize(12);
		tv.setText(R.string.tab_juhuasuan);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_buy), null, null);
		tab.setIndicator(tabview);
		tab.setContent(intent);
		mTabViews.add(tabview);

		// Hides this tab's indicator from the bar, but the tab is still added, so its view keeps
		// index 1 in mTabViews.
		tabview.setVisibility(View.GONE);

		mTabHost.addTab(tab);
	}

	private void setupShareTab() {
		Intent intent;
		// Initialize a TabSpec for each tab and add it to the TabHost,
		intent = new Intent();
		intent.setClass(this, ShareActivity.class);
		TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_SHARE);
		View tabview = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) tabview.findViewById(R.id.tab_tag);
		tv.setTextSize(12);
		tv.setText(R.string.tab_share);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_share), null, null);
		tab.setIndicator(tabview);
		tab.setContent(intent);
		mTabViews.add(tabview);

		mTabHost.addTab(tab);
	}

	private void setupDarenTab() {
		Intent intent;
		// Initialize a TabSpec for each tab and add it to the TabHost,
		intent = new Intent();
		intent.setClass(this, DarenActivity.class);
		TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_DAREN);
		View tabview = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) tabview.findViewById(R.id.tab_tag);
		tv.setTextSize(12);
		tv.setText(R.string.tab_daren);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_daren), null, null);
		tab.setIndicator(tabview);
		tab.setContent(intent);
		mTabViews.add(tabview);

		mTabHost.addTab(tab);
	}

	private void setupMoreTab() {
		Intent intent;
		// Initialize a TabSpec for each tab and add it to the TabHost,
		intent = new Intent();
		intent.setClass(this, MoreActivity.class);
		TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_MORE);
		View tabview = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) tabview.findViewById(R.id.tab_tag);
		tv.setTextSize(12);
		tv.setText(R.string.tab_more);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_more), null, null);
		tab.setIndicator(tabview);
		tab.setContent(intent);
		mTabViews.add(tabview);
		mTabHost.addTab(tab);
	}

	@Override
	public void onTabChanged(String tabId) {
		setCurrentTab(tabId);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the press of the back key is consumed; returning true keeps that down event from
		// reaching the default key handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				showDialog(DIALOG_CONFIRM_EXIT);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// showDialog builds this dialog once and reuses it on later back presses. Confirm finishes
		// this activity, and cancel only closes the dialog.
		case DIALOG_CONFIRM_EXIT: {
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("退出确认")
					.setMessage("您想现在退出淘江湖吗？").setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							HomeActivity.this.finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
						}
					}).create();
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

}
