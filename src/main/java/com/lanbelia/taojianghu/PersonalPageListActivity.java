/*
 * Shows one of three personal tabs, chosen by the category id: a feed list with a pull-style
 * refresh header, a friend summary with pending invitations as footer rows, or system messages
 * turned into feeds. Each load builds a Request, attaches an Observer and hands it to
 * TaojianghuService; the observer posts the result or the error to mHandler, which builds the
 * adapter or updates the rows. Thumbnails come from CachedThumbnails, or a default icon while a
 * fetch runs; the handler later caches the fetched icon and refreshes the view. The static refresh
 * flags and MessageCount are shared with other screens. A failed request is kept so the error
 * dialog can resend it.
 */
package com.lanbelia.taojianghu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.BooleanResult;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedContent;
import com.lanbelia.taojianghu.model.FeedMessage;
import com.lanbelia.taojianghu.model.FriendInfo;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.InviteMeUser;
import com.lanbelia.taojianghu.model.MyFriendItem;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.model.SystemMessage;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * One activity class serves all three tabs; category_id decides which request is sent, which
 * adapter is built and how clicks and icon arrivals are handled.
 */
public class PersonalPageListActivity extends ListActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog. DIALOG_NEW_FRIEND is not
	 * handled there.
	 */
	private static final int DIALOG_NETWORK_ERROR = 100;
	private static final int DIALOG_NEW_FRIEND = 200;


	/**
	 * These flags are static, so they can be set without an instance. Each is consumed in onResume
	 * only by an instance whose tab matches, which reloads and clears it.
	 */
	protected static boolean mFreshNeeded_new = false;
	protected static boolean mFreshNeeded_message = false;
	protected static boolean mFreshNeeded_friend = false;

	/**
	 * Message.what codes for mHandler; each names the kind of result an Observer posts.
	 */
	private static final int ACTION_FEED_LIST = 0;
	private static final int ACTION_NETWORK_ERROR = 1;
	private static final int ACTION_FRIEND_PAGE = 2;
	private static final int ACTION_MESSAGE_PAGE = 3;
	private static final int ACTION_PROFILE_ICON = 4;
	private static final int ACTION_DEAL_INVITATION = 5;

	/**
	 * Pending invitation count. inflateFriendPage sets it to the number of inviting users, and
	 * each accepted or refused invitation lowers it by one.
	 */
	public static int MessageCount = 0;

	private BaseAdapter mListAdapter;

	// interface widgets
	private View mProgressIndicator;
	private View mEmptyContentIndicator;
	private ListView mListView;

	/**
	 * Exist only on the feed tab; on other tabs they stay null, which the feed-list handler case
	 * checks before touching them.
	 */
	private View mListHeaderView,mListHeaderTextView,mListHeaderProgressView;

	/**
	 * Last friend page received; onItemClick reads its counts and passes it to
	 * FeaturedListActivity.
	 */
	private FriendInfo mFriendInfo;
	/**
	 * Holds only the most recently inflated invitation footer; the full set is in mFooterArray.
	 */
	private View mFooterView;

	/**
	 * Tab selector, restored from saved state or the launching intent; -1 when neither gives one.
	 */
	private int category_id;

	private TaojianghuService mService;
	/** The request that failed last, stored by its observer; the error dialog's retry resends it. */
	private Request mCurrentRequest;

	/**
	 * Results arrive here as Messages from the request observers, so every widget and adapter
	 * change below runs on the handler's thread and not in the observer callback.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_FEED_LIST:
				ArrayList<Feed> feedList = (ArrayList<Feed>) msg.obj;
				// A new adapter replaces the old one on every load, including refreshes from the
				// header.
				mListView.setDivider(null);
				mListAdapter = new NewEventListAdapter(
						PersonalPageListActivity.this, feedList);
				mListView.setAdapter(mListAdapter);
				mProgressIndicator.setVisibility(View.GONE);
				mEmptyContentIndicator.setVisibility(View.VISIBLE);
				// Only the feed tab has a header. Its progress view is swapped back for the
				// refresh text once the load ends.
				if (mListHeaderTextView != null) {
					mListHeaderTextView.setVisibility(View.VISIBLE);
					mListHeaderProgressView.setVisibility(View.GONE);
					// Position 0 is the header, so selecting 1 scrolls past it to the first feed.
					// An empty list keeps the header in view.
					if (feedList.size() > 0)
						mListView.setSelection(1);
				}
				break;

			case ACTION_FRIEND_PAGE:
				mFriendInfo = (FriendInfo) msg.obj;
				inflateFriendPage(mFriendInfo);
				mProgressIndicator.setVisibility(View.GONE);
				mEmptyContentIndicator.setVisibility(View.VISIBLE);
				break;
			case ACTION_MESSAGE_PAGE:
				ArrayList<SystemMessage> messages = (ArrayList<SystemMessage>) msg.obj;
				inflateSystemInfoPage(messages);
				mProgressIndicator.setVisibility(View.GONE);
				mEmptyContentIndicator.setVisibility(View.VISIBLE);
				break;

			case ACTION_PROFILE_ICON:
				Image image = (Image) msg.obj;
				// An id of 0 means the icon was requested by path only, so it is cached under its
				// url; otherwise it is cached under the id.
				if (image._id == 0)
					CachedThumbnails.cacheThumbnail(
							PersonalPageListActivity.this, image.url,
							image.icon);
				else
					CachedThumbnails.cacheThumbnail(
							PersonalPageListActivity.this, image._id,
							image.icon);
				// The index is the third element of the thumbnail request payload. It is null for
				// list icons, which leaves it at -1 and skips the footer update.
				int index = -1;
				if (image.data != null)
					index = (Integer) image.data;
				// Invitation footers are not adapter rows, so their icons are set directly. On the
				// other tabs the adapter is notified, and its rows fetch the now-cached icon
				// again.
				if (category_id == Constants.PERSONAL_TAB_FRIEND ) {
					if (image != null && index < mFooterArray.size() && index >=0) {
						View v = mFooterArray.get(index);
						ImageView profileIcon = (ImageView) v
								.findViewById(R.id.thumbnail);	
						profileIcon.setImageDrawable(image.icon);
					}
				} else if(category_id == Constants.PERSONAL_TAB_MESSAGE) {
					mListAdapter.notifyDataSetChanged();
				}
				else if (category_id == Constants.PERSONAL_TAB_NEW) {
					mListAdapter.notifyDataSetChanged();
				}
				break;

			case ACTION_DEAL_INVITATION:
				BooleanResult result = (BooleanResult) msg.obj;
				// result.data is read as the footer index, the last element of the payload built
				// in addDealRequest.
				final View footer = mFooterArray.get((Integer)result.data);
				// A refused answer can be given again.
				footer.findViewById(R.id.agree_add).setEnabled(!result.success);
				footer.findViewById(R.id.disagree_add).setEnabled(!result.success);
				if (result.success) {
					// Type 1 is an accept and 2 a refusal, matching the value addDealRequest puts
					// in the payload.
					int type = (Integer) result.data2;
					if (type == 1) {
						Toast.makeText(PersonalPageListActivity.this,
								"已接受好友邀请", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(PersonalPageListActivity.this,
								"已拒绝好友邀请", Toast.LENGTH_LONG).show();
					}
					// The footer stays in mFooterArray, so the indices tagged on the remaining
					// buttons still point at their own footers.
					mListView.removeFooterView(footer);
					MessageCount--;
					handleInviteCountView();

				}
				else
				{
					Toast.makeText(PersonalPageListActivity.this,
							"对不起, 处理邀请失败", Toast.LENGTH_LONG).show();
				}

				break;
			case ACTION_NETWORK_ERROR:
				// Exceptions thrown by showDialog are caught and dropped here.
				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception e) {

				}
				break;

			}
		}
	};
	/**
	 * Inviting users, indexed the same as mFooterArray and the button tags.
	 */
	private InviteMeUser[] mCurrentUsers;
	/**
	 * Allows one invitation answer at a time; set in addDealRequest and cleared by its observer on
	 * any callback.
	 */
	private boolean mOperationOnGoing = false;
	private ArrayList<View> mFooterArray = new ArrayList<View>();

	/**
	 * The service is obtained before setupListViews, because that method already sends the first
	 * request through it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = TaojianghuService
				.getServiceInstance(PersonalPageListActivity.this);
		// -100 marks that no saved state exists. The intent extra is read then, and -1 is used if
		// the intent has no extras.
		category_id = savedInstanceState != null ? savedInstanceState
				.getInt("_id") : -100;
		if (category_id == -100) {
			Bundle extras = getIntent().getExtras();
			category_id = extras != null ? extras.getInt("_id") : -1;
		}
		setContentView(R.layout.asset_list);
		setupListViews();

	}

	public void onResume() {
		super.onResume();
		// Redrawing lets rows pick up thumbnails cached while the activity was in the background.
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();		
		if (mFreshNeeded_new == true && category_id == Constants.PERSONAL_TAB_NEW) {
			mProgressIndicator.setVisibility(View.VISIBLE);
			mEmptyContentIndicator.setVisibility(View.GONE);
			addNewRequest();
			mFreshNeeded_new = false;
		}
		// Opening the message tab clears the system-message badge on each resume, even when no
		// reload is pending.
		if (category_id == Constants.PERSONAL_TAB_MESSAGE) {
			PersonalActivity.setSystemInfoCount(0);
		}
		if (mFreshNeeded_message == true && category_id == Constants.PERSONAL_TAB_MESSAGE) {
			mProgressIndicator.setVisibility(View.VISIBLE);
			mEmptyContentIndicator.setVisibility(View.GONE);
			addSystemInfoRequest();
			mFreshNeeded_message = false;
		}
		if (mFreshNeeded_friend == true  && category_id == Constants.PERSONAL_TAB_FRIEND) {
			mProgressIndicator.setVisibility(View.VISIBLE);
			mEmptyContentIndicator.setVisibility(View.GONE);
			addFriendPageRequest();
			mFreshNeeded_friend = false;
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a recreated page keeps its category.
		outState.putInt("_id", category_id);
	}

	/**
	 * Updates the invitation row from MessageCount after an answer and mirrors the count to
	 * PersonalActivity's badge.
	 */
	private void handleInviteCountView() {
		// Adapter item 3 is the invitation row, the fourth item added by inflateFriendPage. The
		// row is hidden once the count reaches 0.
		MyFriendItem item = (MyFriendItem) mListAdapter.getItem(3);
		item.count = MessageCount;
		if (item.count == 0)
			item.visibile = false; 
		
		PersonalActivity.setIniteMeCount(item.count);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the feed-list request. A non-null result goes to ACTION_FEED_LIST, while a null one
	 * with error status is kept as mCurrentRequest and raises the error dialog.
	 */
	private void addNewRequest() {
		Request request = new Request(0, Constants.TYPE_FEED_LIST);

		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message msg = Message.obtain(mHandler, ACTION_FEED_LIST,
							data);
					mHandler.sendMessage(msg);
				} else {
					// A null result without error status is ignored, leaving the loading views as
					// they are.
					if (request.getStatus() == Constants.STATUS_ERROR) {
						mCurrentRequest = request;
						Message msg = Message.obtain(mHandler,
								ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mService.getFeedList(request);
	}

	private void addFriendPageRequest() {
		Request request = new Request(0, Constants.TYPE_FRIEND_PAGE);

		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message msg = Message.obtain(mHandler, ACTION_FRIEND_PAGE,
							data);
					mHandler.sendMessage(msg);
				} else {
					if (request.getStatus() == Constants.STATUS_ERROR) {
						mCurrentRequest = request;
						Message msg = Message.obtain(mHandler,
								ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mService.getFriendPage(request);
	}

	private void addSystemInfoRequest() {
		Request request = new Request(0, Constants.TYPE_MESSAGE_PAGE);

		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message msg = Message.obtain(mHandler,
							ACTION_MESSAGE_PAGE, data);
					mHandler.sendMessage(msg);
				} else {
					if (request.getStatus() == Constants.STATUS_ERROR) {
						mCurrentRequest = request;
						Message msg = Message.obtain(mHandler,
								ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mService.getFriendPage(request);
	}

	/**
	 * Gives a cached icon at once, or a placeholder while a fetch starts. The fetch is sent with
	 * id 0, so its result is cached by url, not by this name. person picks the person placeholder
	 * over the ware sample.
	 */
	public Drawable getThumbnail(String userName, String networkPath,
			boolean person) {

		Drawable icon = CachedThumbnails.lookupThumbnail(this, userName);
		if (icon == null) {
			addThumbnailRequest(0, networkPath, null);
			if (person)
				icon = CachedThumbnails.getDefaultIcon(this);
			else
				icon = CachedThumbnails.getWareSampleIcon(this);
		}
		return icon;
	}

	/**
	 * Used for invitation footers: the footer index rides along with the request, so the arriving
	 * icon can be placed in that footer.
	 */
	public Drawable getThumbnail(long user_id, String network_path, int index) {
		Drawable icon = CachedThumbnails.lookupThumbnail(this, user_id);
		if (icon == null) {
			addThumbnailRequest(user_id, network_path, index);
			icon = CachedThumbnails.getDefaultIcon(this);
		}
		return icon;
	}

	/**
	 * Id-keyed lookup for adapter rows. No index is passed, so the arriving icon only triggers an
	 * adapter refresh.
	 */
	public Drawable getThumbnail(long id, String networkPath, boolean person) {

		Drawable icon = CachedThumbnails.lookupThumbnail(this, id);
		if (icon == null) {
			addThumbnailRequest(id, networkPath, null);
			if (person)
				icon = CachedThumbnails.getDefaultIcon(this);
			else
				icon = CachedThumbnails.getWareSampleIcon(this);
		}
		return icon;
	}

	/**
	 * Payload order is id, path, then the extra data, which comes back as the Image's data.
	 */
	private void addThumbnailRequest(long id, String networkPath, Object data) {
		Request request = new Request(0, Constants.TYPE_ICON);
		Object[] properties = new Object[] { id, networkPath, data };
		request.setData(properties);
		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				// Done! Send over to UI
				if (data != null) {
					Message msg = Message.obtain(mHandler, ACTION_PROFILE_ICON,
							data);
					mHandler.sendMessage(msg);
				} else {
					if (request.getStatus() == Constants.STATUS_ERROR) {
						// A failed list or detail request stays the one that the retry resends.
						if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
							mCurrentRequest = request;
						}
						Message msg = Message.obtain(mHandler,
								ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mService.getIcon(request);
	}

	/**
	 * Both buttons of the footer are disabled first. The handler enables them again only when the
	 * answer fails, and removes the footer when it succeeds.
	 */
	private void addDealRequest(int index, boolean agree) {
		// A second tap while an answer is pending is ignored, not queued.
		if (!mOperationOnGoing)
		{
			mOperationOnGoing = true;
			mFooterArray.get(index).findViewById(R.id.agree_add).setEnabled(false);
			mFooterArray.get(index).findViewById(R.id.disagree_add).setEnabled(false);

			Request request = new Request(0, Constants.TYPE_DEAL_INVITATION);

			InviteMeUser currentUser = mCurrentUsers[index];
			// Payload order is invitation id, inviting user id, invitation key, 1 for accept or 2
			// for refuse, then the footer index.
			Object[] payload = new Object[] {
					currentUser._id,
					currentUser._user_id,
					currentUser.invitekey, Integer.valueOf(agree ? 1 : 2), Integer.valueOf(index) };
			request.setData(payload);

			request.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					// Cleared before the outcome is checked, so the next answer may start even
					// after an error.
					mOperationOnGoing = false;
					if (data != null) {
						Message msg = Message.obtain(mHandler,
								ACTION_DEAL_INVITATION, data);
						mHandler.sendMessage(msg);
					} else {
						if (request.getStatus() == Constants.STATUS_ERROR) {
							mCurrentRequest = request;
							Message msg = Message.obtain(mHandler,
									ACTION_NETWORK_ERROR, data);
							mHandler.sendMessage(msg);
						}
					}
				}
			});

			mService.dealInvitation(request);
		}
	}

	/**
	 * Must run after setContentView, since it looks up the layout's views and then sends the first
	 * load.
	 */
	private void setupListViews() {
		mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
		mEmptyContentIndicator = findViewById(R.id.asset_list);
		mListView = getListView();
		mListView.setEmptyView(findViewById(R.id.list_empty));
		mListView.setOnItemClickListener(this);
		// Fast scroll and the refresh header exist only on the feed tab. The header's click stamps
		// the time, shows its spinner and reloads.
		if (category_id == Constants.PERSONAL_TAB_NEW) {
			mListView.setFastScrollEnabled(true);
			mListHeaderView = LayoutInflater.from(this).inflate(
					R.layout.share_header, null);
			final TextView timeView =(TextView)mListHeaderView.findViewById(R.id.time);
			timeView.setText(getFormattedTimeString(System.currentTimeMillis()));
			mListHeaderTextView = mListHeaderView.findViewById(R.id.refresh);
			mListHeaderProgressView = mListHeaderView.findViewById(R.id.fullscreen_loading_indicator);
			mListHeaderTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					timeView.setText(getFormattedTimeString(System.currentTimeMillis()));
					mListHeaderTextView.setVisibility(View.GONE);
					mListHeaderProgressView.setVisibility(View.VISIBLE);
					addNewRequest();
				}
			});
			// Added before any adapter is set, because older ListView versions reject headers
			// added after setAdapter.
			mListView.addHeaderView(mListHeaderView);
		}

		inflateList();
	}

	/**
	 * hh is the 12-hour field with no AM or PM marker, so 14:05 and 02:05 format the same.
	 */
	private String getFormattedTimeString(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd hh:mm");
		return sdf.format(new Date(time));
	}


	/**
	 * Builds four fixed rows: friends, fans, follows and invitations, at positions 0 to 3.
	 * onItemClick and handleInviteCountView rely on this order.
	 */
	private void inflateFriendPage(FriendInfo friendInfo) {
		mCurrentUsers = friendInfo.users;
		ArrayList<MyFriendItem> dataList = new ArrayList<MyFriendItem>();

		MyFriendItem friendItem = new MyFriendItem();
		friendItem._id = 0;
		friendItem.name = "我的好友";
		friendItem.redBkg = false;
		friendItem.count = friendInfo.friends;
		dataList.add(friendItem);

		MyFriendItem fancyItem = new MyFriendItem();
		fancyItem._id = 0;
		fancyItem.name = "我的粉丝";
		fancyItem.redBkg = false;
		fancyItem.count = friendInfo.fancies;
		dataList.add(fancyItem);

		MyFriendItem followItem = new MyFriendItem();
		followItem._id = 0;
		followItem.name = "我的关注";
		followItem.redBkg = false;
		followItem.count = friendInfo.follows;
		dataList.add(followItem);

		// The invitation row has a red background and is hidden when no user is inviting.
		MyFriendItem applyItem = new MyFriendItem();
		applyItem._id = 0;
		applyItem.name = "好友申请";
		applyItem.redBkg = true;
		applyItem.count = friendInfo.users == null ? 0 : friendInfo.users.length;
		if (applyItem.count == 0)
		{
			applyItem.visibile = false;
		}
		dataList.add(applyItem);

		mListView.setDivider(null);
		MessageCount = applyItem.count;
		// Cleared before rebuilding, so indices start again at 0 and match the new mCurrentUsers.
		mFooterArray.clear();
		if (friendInfo.users != null && friendInfo.users.length > 0) {
			for (int i = 0; i < friendInfo.users.length; i++) {
				mFooterView = LayoutInflater.from(this).inflate(
						R.layout.friend_list_footer, null);
				View infoView = mFooterView.findViewById(R.id.person_item);
				infoView.setBackgroundDrawable(null);
				View rightIndicator = infoView.findViewById(R.id.right_indicator);
				rightIndicator.setVisibility(View.GONE);
				ImageView profileIcon = (ImageView) infoView
						.findViewById(R.id.thumbnail);
				TextView titleView = (TextView) infoView
						.findViewById(R.id.person_title);
				TextView fanciesView = (TextView) infoView
						.findViewById(R.id.person_fancy);
				TextView messageView = (TextView) infoView
						.findViewById(R.id.person_msg);

				Button agreeAddButton = (Button) mFooterView
						.findViewById(R.id.agree_add);
				Button disagreeAddButton = (Button) mFooterView
						.findViewById(R.id.disagree_add);
				// The footer index is stored on both buttons; onClick reads it back to find the
				// user and the footer.
				agreeAddButton.setTag(Integer.valueOf(i));
				disagreeAddButton.setTag(Integer.valueOf(i));
				agreeAddButton.setOnClickListener(this);
				disagreeAddButton.setOnClickListener(this);
				// Footers are added before setAdapter below, for the same ListView rule as the
				// header.
				mListView.addFooterView(mFooterView);
				mFooterArray.add(mFooterView);

				InviteMeUser user = friendInfo.users[i];
				
				Feed feed = new Feed();
				feed.person = new Person();
				feed.person._id = user._user_id;
				feed.person.name = user.name;
				feed.person.weibo = user.weibo;
				feed.person.pic = user.pic;
				
				// A Feed holding just the inviting person is stored on the icon for onClick to
				// open PersonInfoActivity.
				profileIcon.setTag(feed);
				profileIcon.setOnClickListener(this);
				profileIcon.setImageDrawable(getThumbnail(user._user_id,user.pic, i));
				titleView.setText(user.name + getString(R.string.aply_for_add));
				fanciesView.setText(getString(R.string.fancy_number) + " "
						+ user.fancies);
				messageView.setText(user.weibo);
				EmotionUtils.handleSymbols(this, messageView);
			}
		}

		mListAdapter = new FriendListAdapter(this, dataList);
		mListView.setAdapter(mListAdapter);
	}


	/**
	 * Turns each system message into a Feed. The message's content pieces become a chain of
	 * FeedMessage nodes, linked through next.
	 */
	private void inflateSystemInfoPage(ArrayList<SystemMessage> messages) {
		ArrayList<Feed> items = new ArrayList<Feed>();
		for (int i = 0; i < messages.size(); i++) {
			SystemMessage message = messages.get(i);
			Feed item = new Feed();
			item._id = message.feedId;
			item.person = new Person();
			item.person._id = message._user_id;
			item.person.name = message.name;
			item.person.pic = message.pic;
			item.content = new FeedContent();
			item.content.title  = new FeedMessage();
			if (message.content != null) {
				int size = message.content.length;
				FeedMessage feedMessage = item.content.title;
				// A node for the next piece is made only between pieces, so 3 pieces give three
				// linked nodes with a null next on the last. Null content leaves one empty title
				// node.
				for (int k = 0; k < size; k++) {
					feedMessage.content = message.content[k].pro;
					feedMessage.type = message.content[k].type;
					if (k < size -1) {
						feedMessage.next = new FeedMessage();
						feedMessage = feedMessage.next;
					}
				}
			}			
			item.time = message.time;
			item.pic = message.pic;
			items.add(item);
		}
		mListAdapter = new MessageListAdapter(this, items);
		mListView.setAdapter(mListAdapter);
	}
		
	/**
	 * Any category other than the feed and friend tabs, including -1, loads the message page.
	 */
	private void inflateList() {
		if (category_id == Constants.PERSONAL_TAB_NEW) {
			addNewRequest();
		} else if (category_id == Constants.PERSONAL_TAB_FRIEND) {
			addFriendPageRequest();
		} else {
			addSystemInfoRequest();
		}
	}

	/**
	 * Positions count headers as well as adapter rows, so each tab maps them to its data in its
	 * own way.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (category_id == Constants.PERSONAL_TAB_NEW) {
			// Position 0 is the refresh header, so feed n sits at position n+1.
			if (position != 0) {
				final Feed feed = (Feed) mListAdapter.getItem(position - 1);
				Intent intent = new Intent();
				intent.setClass(this, NewEventInfoActivity.class);
				intent.putExtra("feed", feed);
				startActivity(intent);
			}
		} else if (category_id == Constants.PERSONAL_TAB_FRIEND) {
			// The invitation row at position 3 opens nothing; those invitations are answered with
			// the footer buttons.
			if (position != 3) {

				final Feed feed = new Feed();
				feed.person = new Person();
				// The Feed carries the logged-in user's id when login info exists; otherwise the
				// id keeps its default.
				if (LoginActivity.mBarInfo != null)
					feed.person._id = LoginActivity.mBarInfo.userId;

				Intent intent = new Intent();
				intent.setClass(PersonalPageListActivity.this,
						FeaturedListActivity.class);
				intent.putExtra("back", "好友");
				intent.putExtra("friend_info", mFriendInfo);
				intent.putExtra("feed", feed);

				if (position == 0) {
					intent.putExtra("_id", Constants.FEATURED_LIST_FRIEND);
					intent.putExtra("title", "我的好友");
					intent.putExtra("count", mFriendInfo.friends);
				} else if (position == 1) {
					intent.putExtra("_id", Constants.FEATURED_LIST_FANCY);
					intent.putExtra("title", "我的粉丝");
					intent.putExtra("count", mFriendInfo.fancies);
				} else if (position == 2) {
					intent.putExtra("_id", Constants.FEATURED_LIST_GUANZHU);
					intent.putExtra("title", "我的关注");
					intent.putExtra("count", mFriendInfo.follows);
				} else if (position == 3) {
					intent.putExtra("_id", Constants.FEATURED_LIST_ADD);
					intent.putExtra("title", "好友申请");
				}
				startActivity(intent);
			}
		} else if (category_id == Constants.PERSONAL_TAB_MESSAGE) {
			// Only messages tied to a feed, with a positive id, open the feed detail.
			final Feed feed = (Feed) mListAdapter.getItem(position);
			if (feed._id > 0 ) {
				Intent intent = new Intent();
				intent.setClass(this, NewEventInfoActivity.class);
				intent.putExtra("feed", feed);
				intent.putExtra("back", "消息");
				intent.putExtra("message", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * showDialog creates each dialog only once and reuses it, so these listeners serve every later
	 * network error.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(PersonalPageListActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.network_error_list_footer)
					.setMessage(R.string.network_error_msg)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Resends whichever request failed last, as stored by the
									// observers.
									mService.getFeedList(mCurrentRequest);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel closes the whole page rather than only the dialog.
									finish();
								}
							}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * Handles the invitation buttons and the inviting user's icon. The list rows are handled by
	 * onItemClick.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.agree_add:
			int index = (Integer) v.getTag();
			addDealRequest(index, true);
			break;

		case R.id.disagree_add:
			index = (Integer) v.getTag();
			addDealRequest(index, false);
			break;
		// The tag is the Feed built for this footer in inflateFriendPage.
		case R.id.thumbnail:
			Feed feed = (Feed)v.getTag();
			Intent intent = new Intent();
			intent.setClass(PersonalPageListActivity.this, PersonInfoActivity.class);
			intent.putExtra("feed", feed);
			startActivity(intent);
			break;
		}
	}
}
