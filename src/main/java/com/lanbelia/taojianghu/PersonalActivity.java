package com.lanbelia.taojianghu;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.BarInfo;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.notifier.AlarmNotifier;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Three tabs, each a PersonalPageListActivity told apart by the "_id" extra 0, 1 or 2. Bar info
 * results update the friend and message badges and schedule the next poll.
 */
public class PersonalActivity extends TabActivity implements OnTabChangeListener {

	private static final String TAB_NEW = "new";
	
	private static final String TAB_FRIEND = "friend";
	
	private static final String TAB_MESSAGE = "message";
	
	private static final int TAB_ID_NEW = 0;
	private static final int TAB_ID_FRIEND = 1;
	private static final int TAB_ID_MESSAGE = 2;
	
	/**
	 * Message code for mHandler. It only has to match the case in handleMessage; sharing the value
	 * with TAB_ID_FRIEND has no effect.
	 */
	private static final int ACTION_BAR_INFO = TAB_ID_FRIEND;
	
	private TabHost mTabHost;
	
	private ArrayList<View> mTabViews;
	
	private boolean destroyed = false;
	
	/**
	 * Static so the static setters can reach them. They point at the badges of the latest initTabs
	 * and are null before it runs.
	 */
	private static TextView mFriendInviteMessageCount;
	private static TextView mSystemMessageCount;
	
	protected BarInfo mBarInfo;
	
	/**
	 * Baseline for change detection, taken when the activity is constructed. It must be non-null
	 * by the time the first bar info result is handled.
	 */
	protected BarInfo mOldBarInfo = LoginActivity.mBarInfo;
	
	private boolean mInviteMeFromNotify;
	private boolean mMessageFromNotify;
	
	private TaojianghuService mService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); //hide title.
	    setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    
	    mService = TaojianghuService.getServiceInstance(this);
	    
	    // A true flag from saved state wins; the intent extra is read only while the flag is still
	    // false.
	    mInviteMeFromNotify = savedInstanceState != null ? savedInstanceState.getBoolean("invite") : false;
	    mMessageFromNotify = savedInstanceState != null ? savedInstanceState.getBoolean("message") : false;
	    
	    Bundle bundle = getIntent().getExtras();
	    if(!mInviteMeFromNotify){
	    	mInviteMeFromNotify = bundle != null ? bundle.getBoolean("invite") : false;
	    }
	    if(!mMessageFromNotify){
	    	mMessageFromNotify = bundle != null ? bundle.getBoolean("message") : false;
	    }
	    
	    setContentView(R.layout.personal);
	    setupViews();
	    // Login has just fetched the bar info; the poll goes on from here.
	    scheduleNextFresh();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        // Set only when finishing, which stops the poll loop. A plain pause keeps polling.
        if(this.isFinishing()) {
        	destroyed = true;
        }
	}
	
	private void setupViews() {
		ImageButton talkButton = (ImageButton) findViewById(R.id.talk);
	    talkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PersonalActivity.this, MessageEditorActivity.class);
				startActivity(intent);												
			}
		});
	    
	    initTabs();
	}
	
	private void initTabs() {
		mTabHost = getTabHost();
		
		TabHost.TabSpec tab;
		Intent intent;
		View tabView;
		TextView text;
		TextView msgCount;

		tab = mTabHost.newTabSpec(TAB_NEW);
		// Views are added in tab order, so the indexes match TAB_ID_* as setCurrentTab expects.
		mTabViews = new ArrayList<View>();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		tabView = inflater.inflate(R.layout.tab_indicator,null);
		text = (TextView)tabView.findViewById(R.id.tab_tag);
		text.setText(R.string.tab_new);
		tab.setIndicator(tabView);
		mTabViews.add(tabView);
			
		intent = new Intent();
		intent.setClassName(this, PersonalPageListActivity.class.getName());
		intent.putExtra("_id", Constants.PERSONAL_TAB_NEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tab.setContent(intent);
		mTabHost.addTab(tab);

		tab = mTabHost.newTabSpec(TAB_FRIEND);
		tabView = inflater.inflate(R.layout.tab_indicator,null);
		msgCount = (TextView)tabView.findViewById(R.id.tab_msg_count);
		if(LoginActivity.mBarInfo != null && LoginActivity.mBarInfo.friend > 0){
			msgCount.setText(String.valueOf(LoginActivity.mBarInfo.friend));
			msgCount.setVisibility(View.VISIBLE);
		} else{
			// INVISIBLE keeps the badge's space here, while the count setters use GONE for zero.
			msgCount.setVisibility(View.INVISIBLE);
		}
		mFriendInviteMessageCount = msgCount;
		text = (TextView)tabView.findViewById(R.id.tab_tag);
		text.setText(R.string.tab_friend);
		tab.setIndicator(tabView);
		mTabViews.add(tabView);

		intent = new Intent();
		intent.setClassName(this, PersonalPageListActivity.class.getName());
		intent.putExtra("_id", Constants.PERSONAL_TAB_FRIEND);
		tab.setContent(intent);
		mTabHost.addTab(tab);
		
		tab = mTabHost.newTabSpec(TAB_MESSAGE);
		tabView = inflater.inflate(R.layout.tab_indicator,null);
		msgCount = (TextView)tabView.findViewById(R.id.tab_msg_count);
		if(LoginActivity.mBarInfo != null && LoginActivity.mBarInfo.message > 0){
			msgCount.setText(String.valueOf(LoginActivity.mBarInfo.message));
			msgCount.setVisibility(View.VISIBLE);
		} else{
			msgCount.setVisibility(View.INVISIBLE);
		}
		mSystemMessageCount = msgCount;
		
		text = (TextView)tabView.findViewById(R.id.tab_tag);
		text.setText(R.string.tab_message);
		tab.setIndicator(tabView);
		mTabViews.add(tabView);

		intent = new Intent();
		intent.setClassName(this, PersonalPageListActivity.class.getName());
		intent.putExtra("_id", Constants.PERSONAL_TAB_MESSAGE);
		tab.setContent(intent);
		mTabHost.addTab(tab);
		
		mTabHost.setOnTabChangedListener(this);
		// If both flags are set, the friend tab wins over the message tab.
		if (mInviteMeFromNotify){
			mTabHost.setCurrentTab(TAB_ID_FRIEND);
		}
		else if(mMessageFromNotify){
			mTabHost.setCurrentTab(TAB_ID_MESSAGE);
		}
		else{
			setCurrentTab(TAB_ID_NEW);
		}
		
	}
	
	/**
	 * Only restyles the indicators; it does not change which tab TabHost shows. Any value other
	 * than 0 or 1 highlights the message tab.
	 */
	private void setCurrentTab(int tab) {
		View focusTabView;
		View unfocusTabView1;
		View unfocusTabView2;
		
		if(tab == TAB_ID_NEW){
			focusTabView = mTabViews.get(0);
			unfocusTabView1 = mTabViews.get(1);
			unfocusTabView2 = mTabViews.get(2);
		}
		else if (tab == TAB_ID_FRIEND){
			focusTabView = mTabViews.get(1);
			unfocusTabView1 = mTabViews.get(0);
			unfocusTabView2 = mTabViews.get(2);
		}
		else{
			focusTabView = mTabViews.get(2);
			unfocusTabView1 = mTabViews.get(0);
			unfocusTabView2 = mTabViews.get(1);
		}
		
		focusTabView.setBackgroundResource( R.drawable.tab_pressed );
		unfocusTabView1.setBackgroundDrawable(null);
		unfocusTabView2.setBackgroundDrawable(null);

		TextView selectedText = (TextView)focusTabView.findViewById(R.id.tab_tag);
		selectedText.setTextColor(Color.BLACK);

		TextView text = (TextView)unfocusTabView1.findViewById(R.id.tab_tag);
		text.setTextColor(Color.WHITE);

		text = (TextView)unfocusTabView2.findViewById(R.id.tab_tag);
		text.setTextColor(Color.WHITE);
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
          case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            // Search key presses are consumed; their ACTION_UP still reaches the default handling.
            case KeyEvent.KEYCODE_SEARCH:
              return true;
            }
            break;
          case KeyEvent.ACTION_UP:
            break;
          default:
            break;
        }
        return super.dispatchKeyEvent(event);
      }
	
	public void onTabChanged(String tab) {
		int tabID;
		
		if(TAB_NEW.equals(tab)){
			tabID = TAB_ID_NEW;
		}
		else if (TAB_FRIEND.equals(tab)){
			tabID = TAB_ID_FRIEND;
		}
		else{
			tabID = TAB_ID_MESSAGE;
		}
		setCurrentTab(tabID);
	}
	
	/**
	 * Must run on the UI thread after initTabs. A count of 0 hides the badge.
	 */
	protected static void setIniteMeCount(int count){
		mFriendInviteMessageCount.setText(String.valueOf(count));
		
		if (count == 0) {
			mFriendInviteMessageCount.setVisibility(View.GONE);
		} else {
			mFriendInviteMessageCount.setVisibility(View.VISIBLE);
		}
	}
	protected static void setSystemInfoCount(int count){
		mSystemMessageCount.setText(String.valueOf(count));
		
		if (count == 0) {
			mSystemMessageCount.setVisibility(View.GONE);
		} else {
			mSystemMessageCount.setVisibility(View.VISIBLE);
		}
	}
	
//------ poll the bar info
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACTION_BAR_INFO: {
					
					mBarInfo = (BarInfo) msg.obj;
					// A badge is updated, and its list marked for refresh, only when its count
					// changed since the last result.
					if(mBarInfo.friend != mOldBarInfo.friend){
						setIniteMeCount(mBarInfo.friend);
			    		PersonalPageListActivity.mFreshNeeded_friend = true;
			    	}
			    	if(mBarInfo.message != mOldBarInfo.message){
			    		setSystemInfoCount(mBarInfo.message);
			    		PersonalPageListActivity.mFreshNeeded_message = true;
			    	}
			    	
			    	// Unlike the badges, this fires on every result with a non-zero count, even if
			    	// the count did not change.
			    	if((mBarInfo.friend > 0 || mBarInfo.message > 0) && PreferencesSettings.isNotifyEnabled(PersonalActivity.this)){
			    		AlarmNotifier.notify(PersonalActivity.this, mBarInfo.friend > 0, mBarInfo.message > 0, mBarInfo.friend);
			    	}
			    	mOldBarInfo = mBarInfo;

					// After the first (from onCreate), each poll is scheduled only from here, so a
					// failed request, which posts no message, ends the loop.
					scheduleNextFresh();
					
					break;
				}

			}
		}
	};

	private Runnable delayRunnable = new Runnable() {
		
		@Override
		public void run() {
			addBarInfoRequest();
		}
	};
	
	private void scheduleNextFresh(){
		if(!destroyed){
			// CONNECT_DELAY, 90 seconds, passes between a result and the next request.
			mHandler.postDelayed(delayRunnable, Constants.CONNECT_DELAY);
		}
	}
	
	private void addBarInfoRequest(){
		if(!destroyed){
			final Request request = new Request(0, Constants.TYPE_BAR_INFO);
			request.addObserver(new Observer() {
			
				public void update(Observable observable, Object data) {
					if(request.getStatus() != Constants.STATUS_ERROR) {
						// Hands the result to mHandler, so handleMessage runs on the thread that
						// created it, whatever thread update is called on.
						Message msg = Message.obtain(mHandler, ACTION_BAR_INFO, data);
						mHandler.sendMessage(msg);
					}
				}
			});
			mService.getBarInfo(request);
		}
	}
}
