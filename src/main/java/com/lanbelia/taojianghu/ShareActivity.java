/*
 * Shows the share tab. onCreate, and onResume after a deletion, queue a share-list Request with
 * TaojianghuService, and its observer posts the result or an error to mHandler, which was created
 * on the main thread. The handler turns the shares into Feeds for NewEventListAdapter.
 * getThumbnail queues icon requests whose results are cached and redraw the list. A failed request
 * is kept in mCurrentRequest for the retry button of the network error dialog.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedContent;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.Share;
import com.lanbelia.taojianghu.model.Ware;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 晒物: the share tab. Each share is shown through NewEventListAdapter as a Feed that carries the
 * shared item as its ware, and a tap opens that feed. Request observers only post to mHandler,
 * which changes the views.
 */
public class ShareActivity extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * The message codes that the request observers send and mHandler's switch reads.
	 */
	private static final int ACTION_SHARE_LIST = 1;
	private static final int ACTION_NETWORK_ERROR = 2;
	private static final int ACTION_PROFILE_ICON = 3;

	/**
	 * The id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_NETWORK_ERROR = 100;

	/**
	 * Set by NewEventInfoActivity after a share was deleted; onResume then reloads the list and
	 * clears it.
	 */
	protected static boolean mFreshNeeded = false;

	private TaojianghuService mService;
	/** The request that failed last, stored by its observer; the error dialog's retry resends it. */
	private Request mCurrentRequest;

	private View mProgressIndicator;
	private View mEmptyContentIndicator;
	private ListView mListView;
	private BaseAdapter mListAdapter;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_SHARE_LIST:
				// msg.obj is the data the share-list observer received, handed on unchanged.
				ArrayList<Share> shares = (ArrayList<Share>) msg.obj;
				inflateShareList(shares);
				mProgressIndicator.setVisibility(View.GONE);
				mEmptyContentIndicator.setVisibility(View.VISIBLE);
				break;

			case ACTION_PROFILE_ICON:
				Image image = (Image) msg.obj;
				// Name-based lookups send id 0, so those icons are cached by url and the others
				// by id.
				if (image._id == 0)
					CachedThumbnails.cacheThumbnail(ShareActivity.this, image.url, image.icon);
				else
					CachedThumbnails.cacheThumbnail(ShareActivity.this, image._id, image.icon);
				// The adapter exists only once the first list has arrived; redrawing lets rows
				// that got a placeholder pick up the newly cached icon.
				if (mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
				break;

			case ACTION_NETWORK_ERROR:
				// A late network error must not crash the screen.
				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception e) {

				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mService = TaojianghuService.getServiceInstance(this);

		setContentView(R.layout.share_activity);
		((TextView) findViewById(R.id.title)).setText(R.string.tab_share);
		// The tab has nowhere to go back to.
		findViewById(R.id.back).setVisibility(View.GONE);

		mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
		mEmptyContentIndicator = findViewById(R.id.asset_list);
		// ListActivity needs a ListView with the id android.R.id.list in the layout; the empty
		// view shows while the adapter is missing or empty.
		mListView = getListView();
		mListView.setDivider(null);
		mListView.setEmptyView(findViewById(R.id.list_empty));
		mListView.setOnItemClickListener(this);

		addShareListRequest();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
		if (mFreshNeeded) {
			// A reload shows the progress view again until ACTION_SHARE_LIST hides it.
			mProgressIndicator.setVisibility(View.VISIBLE);
			mEmptyContentIndicator.setVisibility(View.GONE);
			addShareListRequest();
			// Cleared once the request is queued, so later resumes do not load the list again.
			mFreshNeeded = false;
		}
	}

	private void addShareListRequest() {
		// Each list load uses a new Request with id 0; the observer captures this request so it
		// can read its status.
		Request request = new Request(0, Constants.TYPE_SHARE_LIST);

		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				// Non-null data is the result. Null data with STATUS_ERROR is a failure, and null
				// data with any other status is dropped.
				if (data != null) {
					Message msg = Message.obtain(mHandler, ACTION_SHARE_LIST, data);
					mHandler.sendMessage(msg);
				} else if (request.getStatus() == Constants.STATUS_ERROR) {
					// Stored before the message is sent, so the dialog's retry finds this request.
					mCurrentRequest = request;
					Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
					mHandler.sendMessage(msg);
				}
			}
		});
		mService.getShareList(request);
	}

	/**
	 * Builds one Feed per share the way JsonUtils builds a ware feed: the feed id opens the
	 * detail, and the shared item becomes the ware.
	 */
	private void inflateShareList(ArrayList<Share> shares) {
		ArrayList<Feed> items = new ArrayList<Feed>();
		for (int i = 0; i < shares.size(); i++) {
			Share share = shares.get(i);
			Feed feed = new Feed();
			feed._id = share.feedId;
			feed.outId = share.outId;
			feed.appId = share._id;
			feed.type = share.type;
			feed.time = share.time;
			feed.comment = share.commentCount;
			feed.transfer = share.rePrintCount;
			feed.from = share.actFrom;
			feed.pic = share.pic;
			feed.picl = share.picl;
			feed.person = share.person;
			// content is set on every feed, but media and ware are filled in only when the share
			// has content.
			feed.content = new FeedContent();
			if (share.content != null) {
				feed.content.media = share.content.media;
				feed.ware = new Ware();
				feed.ware.title = share.content.itemTitle;
				feed.ware.price = share.content.price;
				feed.ware.priceString = share.content.price + "";
				feed.ware.desc = share.content.mediaDesc;
				feed.ware.pic = share.content.media;
				feed.ware.count = share.content.viewCount;
				feed.ware.mediaUrl = share.content.mediaLink;
			}
			items.add(feed);
		}
		mListAdapter = new NewEventListAdapter(this, items);
		mListView.setAdapter(mListAdapter);
	}

	/**
	 * Returns the cached icon, or queues a download and returns a placeholder; ACTION_PROFILE_ICON
	 * later redraws the rows.
	 */
	public Drawable getThumbnail(String name, String networkPath, boolean person) {
		// The download is queued with id 0, so mHandler caches it under networkPath; a later
		// lookup by name finds it only when name equals that url.
		Drawable icon = CachedThumbnails.lookupThumbnail(this, name);
		if (icon == null) {
			addThumbnailRequest(0, networkPath);
			// Until the download arrives, a person gets the default avatar and anything else gets
			// the ware sample picture.
			if (person)
				icon = CachedThumbnails.getDefaultIcon(this);
			else
				icon = CachedThumbnails.getWareSampleIcon(this);
		}
		return icon;
	}

	public Drawable getThumbnail(long id, String networkPath, boolean person) {
		// This variant caches and looks up by id, so id must not be 0, which mHandler treats as a
		// picture keyed by url.
		Drawable icon = CachedThumbnails.lookupThumbnail(this, id);
		if (icon == null) {
			addThumbnailRequest(id, networkPath);
			if (person)
				icon = CachedThumbnails.getDefaultIcon(this);
			else
				icon = CachedThumbnails.getWareSampleIcon(this);
		}
		return icon;
	}

	private void addThumbnailRequest(long id, String networkPath) {
		Request request = new Request(0, Constants.TYPE_ICON);
		// TaojianghuServiceAgent.getIcon copies this id into the returned Image, and that _id
		// picks the cache key in mHandler.
		request.setData(new Object[] { id, networkPath });
		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message msg = Message.obtain(mHandler, ACTION_PROFILE_ICON, data);
					mHandler.sendMessage(msg);
				} else if (request.getStatus() == Constants.STATUS_ERROR) {
					// A failed list or detail request stays the one that the retry resends.
					if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
						mCurrentRequest = request;
					}
					Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
					mHandler.sendMessage(msg);
				}
			}
		});
		mService.getIcon(request);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Feed feed = (Feed) mListAdapter.getItem(position);
		Intent intent = new Intent();
		intent.setClass(this, NewEventInfoActivity.class);
		intent.putExtra("feed", feed);
		// The back label names this tab, for the detail screen's back button.
		intent.putExtra("back", getString(R.string.tab_share));
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			// onCreateDialog builds the dialog once and later showDialog calls reuse it, so the
			// listeners keep referring to this activity's fields.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.network_error_list_footer)
					.setMessage(R.string.network_error_msg)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Retry resends the same Request object through getShareList;
									// its observer is still attached, so a success reaches
									// mHandler as before.
									mService.getShareList(mCurrentRequest);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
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
}
