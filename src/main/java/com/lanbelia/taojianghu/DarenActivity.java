/*
 * A full-screen tabbed screen that loads a list of star types and hosts one DarenListActivity per
 * type. setupViews shows a loading indicator and sends a star-type Request. The Request's observer
 * posts the result to mHandler, which builds the tabs or shows a network error dialog. In that
 * dialog, retry resends the same Request and cancel closes the screen. Each tab change recolors
 * the labels and scrolls the tab strip toward the selected tab.
 */
package com.lanbelia.taojianghu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.StarType;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DarenActivity extends TabActivity implements TabHost.OnTabChangeListener{
	TabHost mTabHost;
	private final static int ACTION_STAR_TYPE = 1;
	private final static int ACTION_NETWORK_ERROR = 2;
	private final static int DIALOG_NETWORK_ERROR = 100;
	private int mScreenWidth = 0;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity, and view updates from request results run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_STAR_TYPE:
				ArrayList<StarType> starTypeList = (ArrayList<StarType>) msg.obj;
				initTabs(starTypeList);
				mProgressIndicator.setVisibility(View.GONE);
				mEmptyContentIndicator.setVisibility(View.VISIBLE);
				break;
			case ACTION_NETWORK_ERROR:
				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	private TaojianghuService mService;
	private Request mCurrentRequest;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mService = TaojianghuService.getServiceInstance(this);
		setContentView(R.layout.daren_activity);
		setupViews();

	}

	private View mProgressIndicator;
	private View mEmptyContentIndicator;
	private void setupViews() {
		mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
		mEmptyContentIndicator = findViewById(R.id.tab_content_container);
		mProgressIndicator.setVisibility(View.VISIBLE);
		mEmptyContentIndicator.setVisibility(View.GONE);
		// The request goes out before mScreenWidth is set. Its result comes back as a Handler
		// message on this same thread, so it cannot be handled until setupViews has returned and
		// the width is known.
		addStarTypeRequest();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
	}
	private ArrayList<View> mTabViews;
	private void initTabs(ArrayList<StarType> typeList) {
		mTabHost = getTabHost(); // The activity TabHost
		mTabViews = new ArrayList<View>();
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabView = null;
		for(int i = 0;i<typeList.size();i++) {
			final StarType starType = typeList.get(i);
			tabView = inflater.inflate(R.layout.daren_tab_indicator, null);
			final TextView tabLabel = (TextView) tabView
					.findViewById(R.id.tab_label);
			tabLabel.setText(starType.typeName);
			// Initialize a TabSpec for each tab and add it to the TabHost
			spec = mTabHost.newTabSpec(starType.typeName).setIndicator(
					tabView);
			mTabViews.add(tabView);

			intent = new Intent();
			intent.setClassName(this, DarenListActivity.class
							.getName());
			// Tells the hosted DarenListActivity which star type to list.
			intent.putExtra("_id", starType._id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			spec.setContent(intent);
			mTabHost.addTab(spec);

		}

		mTabHost.setOnTabChangedListener(this);
		// Gives the first tab its selected colors and scroll position right after the tabs are
		// built.
		setCurrentTab(0);
	}

	/**
	 * Adds up the widths of all tabs left of index and notes the width of the selected tab. It
	 * colors the selected label white and all others dark gray, then scrolls the strip based on
	 * those sums.
	 */
	private void setCurrentTab(int index) {
		int size = mTabViews.size();
		View tabView;
		TextView label;
		int leftWidth = 0;
		int currentWidth = 0;
		for(int i = 0;i<size;i++) {
			tabView = mTabViews.get(i);
			label = (TextView)tabView.findViewById(R.id.tab_label);
			if(i < index) {
				leftWidth += tabView.getWidth();
			}
			if(index == i) {
				currentWidth = tabView.getWidth();
				tabView.setSelected(true);
				label.setTextColor(Color.WHITE);
			}else {
				label.setTextColor(Color.DKGRAY);
			}
		}

		// Center the selected tab, pinning the first and last two tabs to the edges
		HorizontalScrollView tabContainer = (HorizontalScrollView)findViewById(R.id.tab_container);
		// Puts the selected tab's center under the screen's center. With tabs 100 px wide, a 480
		// px screen and index 3: leftWidth 300, currentWidth 100, scroll 300 - (240 - 50) = 110.
		tabContainer.scrollTo(leftWidth - (mScreenWidth/2 - currentWidth/2), 0);
		// The first two tabs pin the strip to its left edge instead.
		if(index == 0||index == 1) {
			tabContainer.scrollTo(0, 0);
		}
		// The last two tabs scroll to the selected tab's left edge, and HorizontalScrollView
		// clamps this to its maximum. With only one or two tabs, both branches apply and this one
		// runs last.
		if(index == size-1 || index == size -2) {
			tabContainer.scrollTo(leftWidth, 0);
		}

	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The search key is consumed on key-down only; every other key and action goes to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Keeps label colors and scroll in step when the user switches tabs.
		setCurrentTab(mTabHost.getCurrentTab());
	}
	private void addStarTypeRequest() {
		final Request request = new Request(0L,
				Constants.TYPE_STAR_TYPE_LIST);
		request.addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				Message msg = null;
				// Null data with any status other than STATUS_ERROR sends no message, so the
				// loading indicator stays visible.
				if (data != null) {
					msg = Message.obtain(mHandler, ACTION_STAR_TYPE, data);
					mHandler.sendMessage(msg);
				} else {
					if (request.getStatus() == Constants.STATUS_ERROR) {
						msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR,
								data);
						mHandler.sendMessage(msg);
					}
				}

			}
		});
		// Kept so the retry button can resend this same Request with its observer still attached.
		mCurrentRequest = request;
		mService.getStarTypeList(request);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates a dialog for a given id only once and reuses it on later calls.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.network_error_list_footer)
					.setMessage(R.string.network_error_msg)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mService.getStarTypeList(mCurrentRequest);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Closes the screen when the user declines to retry loading.
									finish();
								}
							}).create();
			break;
		}
		return dialog;
	}

}
