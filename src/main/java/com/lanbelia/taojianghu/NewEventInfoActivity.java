/*
 * Shows one feed item (author, header text, picture or ware, counts) above a paged list of its
 * comments, and lets the user reply, repost, open pictures or the author's profile, and delete the
 * feed or a comment. Every network call builds a Request, attaches an Observer and passes it to
 * TaojianghuService. The observer turns a result into a Message for mHandler, which updates the
 * views. A detail result resets paging and rebuilds the adapter, while later comment pages are
 * appended when scrolling stops near the list's end. A failed request is kept in mCurrentRequest
 * and an error dialog offers a retry. The "message" intent extra switches several paths to read
 * the fetched detail instead of the feed passed in.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.Comment;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedContent;
import com.lanbelia.taojianghu.model.FeedDetail;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;
import com.lanbelia.taojianghu.utils.CombinedMessage;
import com.lanbelia.taojianghu.utils.EmotionUtils;
import com.lanbelia.taojianghu.utils.MyUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * One onClick serves the tabs, the profile strip and the header pictures, dispatching on view id.
 */
public class NewEventInfoActivity extends Activity implements View.OnClickListener {
    /**
     * Message.what codes that the request observers use to tell mHandler which kind of result
     * arrived; they must stay distinct from each other.
     */
    private static final int ACTION_FEED_DETAIL = 1;

    private static final int ACTION_NETWORK_ERROR = 2;

    private static final int ACTION_PROFILE_ICON = 3;

    private static final int ACTION_DELETE_FEED = 4;

    private static final int ACTION_DELETE_COMMENT = 5;

    private static final int ACTION_FEED_COMMENT = 6;

    /**
     * Feed taken from the "feed" extra; setupViews and the request builders read its id, type and
     * person without null checks, so the extra must be present.
     */
    private Feed mFeed;

    /**
     * Detail from the latest first-page detail result, assigned in inflateCommentList; null until
     * then, which is why message-mode taps return early.
     */
    private Feed mFeedDetail;

    private TaojianghuService mService;

    private ImageView mProfileIcon;

    private View mProgressIndicator;

    private View mEmptyContentIndicator;

    private NewEventDetailListAdapter mListAdapter;

    private ListView mListView;

    private View mHeaderView;

    private View mFooterView;

    private LinearLayout mWareContainer;

    /**
     * Static so that other screens can set it; while true, every onResume shows the spinner and
     * reloads the detail.
     */
    protected static boolean mFreshNeeded = false;

    /**
     * Bitmap of the last picture image (id -1), recycled when the next one arrives and in
     * onDestroy.
     */
    private Bitmap mPictureBitmap;

    private TextView mTabComment;

    private TextView mTabDelete;

    private TextView mTabTransfer;

    private ImageView mWareImage;

    private ImageView mPictureView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mService = TaojianghuService.getServiceInstance(this);
        // getExtras is dereferenced at once, so the starting intent must carry extras.
        Bundle extras = getIntent().getExtras();
        mFeed = extras.getParcelable("feed");
        setContentView(R.layout.new_event_info_activity);
        TextView backView=(TextView)findViewById(R.id.back);
        // A "back" extra replaces the back label; otherwise a default string is shown.
        String back = extras.getString("back");
        if (back != null) {
        	backView.setText(back);
        }
        else
        	backView.setText(R.string.person_info_new);
    	TextView titleView=(TextView)findViewById(R.id.title);
    	// Title choice: an explicit "title" extra wins, then share-type feeds get their own title,
    	// and every other case gets the default.
    	String title = extras.getString("title");
        if (title != null) {
        	titleView.setText(title);
        }
        else if(mFeed!=null&&mFeed.type==Constants.FEED_TYPE_SHARE)
        {
        	titleView.setText(R.string.share_event_title);
        }
        else
        	titleView.setText(R.string.new_event_title);
    	backView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
        // Must follow setContentView because it looks up views; it also sends the first detail
        // request.
        setupViews();
    }

    public void onResume() {
        super.onResume();
        // Reload on return when another screen asked for it, swapping the content for the spinner
        // until ACTION_FEED_DETAIL arrives.
        if (mFreshNeeded) {
            mProgressIndicator.setVisibility(View.VISIBLE);
            mEmptyContentIndicator.setVisibility(View.GONE);
            addFeedDetailRequest();
        }
        if (mProfileIcon != null) {
            // Forces the profile icon to redraw when the screen returns.
            mProfileIcon.invalidate();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (mPictureBitmap != null) {
            // Frees the picture's pixel memory; clearing the field stops a later handler message
            // from recycling it twice.
            mPictureBitmap.recycle();
            mPictureBitmap = null;
        }
    }

    private void setupViews() {

        mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
        mProgressIndicator.setBackgroundResource(R.drawable.gradient_bg);

        // Shown only once a detail result has arrived; mHandler toggles it opposite to the
        // spinner.
        mEmptyContentIndicator = findViewById(R.id.asset_list);

        // start is true, so in message mode only a sample icon is shown here; the detail result
        // fills in the name and star later.
        inflateProfile(mFeed, true);

        TextView text = (TextView) findViewById(R.id.list_empty_text);
        text.setText(R.string.comment_empty);

        mTabComment = (TextView) findViewById(R.id.tab_comment);
        mTabComment.setOnClickListener(this);

        mTabDelete = (TextView) findViewById(R.id.tab_delete);
        mTabDelete.setOnClickListener(this);

        mTabTransfer = (TextView) findViewById(R.id.tab_mail);
        mTabTransfer.setOnClickListener(this);

        View personProfile = findViewById(R.id.person_profile);
        personProfile.setOnClickListener(this);

        // Reposting is enabled only for weibo-type feeds and greyed out otherwise;
        // inflateCommentList repeats this check with the detail's type.
        if (mFeed.type == Constants.FEED_TYPE_WEIBO) {
            mTabTransfer.setEnabled(true);
            mTabTransfer.setTextColor(0xffffffff);
        } else {
            mTabTransfer.setEnabled(false);
            mTabTransfer.setTextColor(0xff888888);
        }
        // Only the logged-in author may delete the feed, so the tab is greyed out for anyone else.
        if (isMyFeed()) {
            mTabDelete.setEnabled(true);
            mTabDelete.setTextColor(0xffffffff);
        } else {
            mTabDelete.setEnabled(false);
            mTabDelete.setTextColor(0xff888888);
        }

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setDivider(null);

        // Kept aside and attached only when a first page reports more comments to come; removed
        // again when a later page reports the end.
        mFooterView = LayoutInflater.from(this).inflate(R.layout.asset_list_footer, null);
        Button retryButton = (Button) mFooterView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
            }
        });

        // A separate hidden copy of the footer layout is attached at once; later footer changes
        // act only on mFooterView, so this copy stays in place.
        View view = LayoutInflater.from(this).inflate(R.layout.asset_list_footer, null);
        view.setVisibility(View.GONE);
        mListView.addFooterView(view);

        inflateHeader(mFeed);
        // The header is added before any adapter is set, an order that ListView requires on older
        // Android versions; passing false makes it non-selectable.
        mListView.addHeaderView(mHeaderView, null, false);
        addFeedDetailRequest();
    }

    /**
     * start is true only for the first call from setupViews; mHandler calls it with start false
     * once the detail arrives.
     */
    private void inflateProfile(Feed feed, boolean start) {
        if (mProfileIcon == null) {
            // Cached on the first call, which happens before the header (it also holds a view with
            // this id, the ware image) is attached, so later calls keep the profile icon.
            mProfileIcon = (ImageView) findViewById(R.id.thumbnail);
            mProfileIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if (start && getIntent().getBooleanExtra("message", false)) {
            mProfileIcon.setImageResource(R.drawable.profile_sample);
        } else {
            // Returns the cached icon or the default one; on a miss it also queues an icon request
            // keyed by the user id.
            mProfileIcon.setImageDrawable(getThumbnail(feed.person._id, feed.person.pic));
            if (feed.person.isStar == 1) {
                findViewById(R.id.star_indicator).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.star_indicator).setVisibility(View.GONE);
            }
            TextView nameView = (TextView) findViewById(R.id.person_name);
            nameView.setText(feed.person.name);
        }
    }

    private boolean isMyFeed() {
        // False when no login info is present; otherwise compares the logged-in user id with the
        // feed author's id.
        return LoginActivity.mBarInfo != null && LoginActivity.mBarInfo.userId == mFeed.person._id;
    }

    /**
     * Runs once from setupViews with mFeed, and again with the detail in message mode; the header
     * view is inflated once and reused.
     */
    private void inflateHeader(Feed detail) {

        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(this).inflate(R.layout.new_event_info_list_header,
                    null);
        }

        TextView desView = (TextView) mHeaderView.findViewById(R.id.description);
        // Records whether the title was placed, so that a ware description can take desView only
        // when there is no title.
        boolean titleVisible = false;
        if (detail.content != null && detail.content.title != null
                && CombinedMessage.getContent(desView, detail.content.title, true)) {

            titleVisible = true;
            EmotionUtils.handleSymbols(this, desView);
            desView.setVisibility(View.VISIBLE);
        } else {

            desView.setVisibility(View.GONE);
        }

        TextView bodyView = (TextView) mHeaderView.findViewById(R.id.comment_content);
        View bodyContainer = mHeaderView.findViewById(R.id.content_container);

        // A feed without content shows no body and no picture.
        if (detail.content != null && CombinedMessage.getContent(bodyView, detail.content.body, true)) {

        	// Runs only after getContent reports that the body was set.
        	EmotionUtils.handleSymbols(this, bodyView);
            bodyView.setVisibility(View.VISIBLE);
            bodyContainer.setVisibility(View.VISIBLE);

            // With a body, the picture belongs to the body container; otherwise the separate title
            // picture view is used.
            mPictureView = (ImageView) mHeaderView.findViewById(R.id.picture);
        } else {

            bodyContainer.setVisibility(View.GONE);
            mPictureView = (ImageView) mHeaderView.findViewById(R.id.picture_title);
        }
        String url = detail.content == null ? null : MyUtils.getLargeImageUrl(detail.content.media);
        // onClick reads this tag to open the large image, so the tag must be set even when the
        // view ends up hidden.
        mPictureView.setTag(url);
        mPictureView.setOnClickListener(this);
        // A picture is shown only for non-empty media on feeds without a ware; a ware shows its
        // own image instead.
        if (detail.content != null && detail.content.media != null && detail.content.media.length() > 0
                && detail.ware == null) {
            // getThumbnail(String, String) queues a request with id -1 on a cache miss; mHandler
            // then routes that image to this view or to mWareImage.
            mPictureView.setImageDrawable(getThumbnail(url, url));
            mPictureView.setVisibility(View.VISIBLE);
        } else {
            mPictureView.setVisibility(View.GONE);
        }

        TextView transferView = (TextView) mHeaderView.findViewById(R.id.transfer);
        transferView.setText(getTransferString(detail.transfer));

        TextView commentView = (TextView) mHeaderView.findViewById(R.id.comment);
        commentView.setText(getCommentString(detail.comment));

        TextView fromView = (TextView) mHeaderView.findViewById(R.id.from);
        fromView.setText(getFromString(detail.from));

        mWareContainer = (LinearLayout) mHeaderView.findViewById(R.id.ware_item);
        if (detail.ware != null) {
            mWareContainer.setVisibility(View.VISIBLE);
            // Only ware feeds set mWareImage, and mHandler relies on that to choose between it and
            // mPictureView for id -1 images.
            mWareImage = (ImageView) mHeaderView.findViewById(R.id.thumbnail);
            String wareUrl = MyUtils.getLargeImageUrl(detail.ware.pic);
            mWareImage.setTag(wareUrl);
            mWareImage.setOnClickListener(this);
            if (detail.ware.pic != null) {

                mWareImage.setImageDrawable(getThumbnail(wareUrl, wareUrl));
                mWareImage.setVisibility(View.VISIBLE);
            } else {

                mWareImage.setVisibility(View.GONE);
            }
            // The ware's description fills desView only if no title was shown, and only when it is
            // non-empty and not the literal text "null".
            if (!titleVisible && detail.ware.desc != null && !detail.ware.desc.equals("null")
                    && detail.ware.desc.length() > 0) {
                desView.setText(detail.ware.desc);
                desView.setVisibility(View.VISIBLE);
            }
            TextView priceView = (TextView) mHeaderView.findViewById(R.id.ware_price);
            priceView.setText(detail.ware.priceString);

            TextView wareTitleView = (TextView) mHeaderView.findViewById(R.id.ware_title);
            wareTitleView.setText(detail.ware.title);

            inflateLink(detail);
            // Ware feeds never show the body container, and this overrides the visibility set
            // above for the body.
            bodyContainer.setVisibility(View.GONE);
        } else {

            mWareContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing until the header exists; it is called from inflateHeader and after each detail
     * result.
     */
    private void inflateLink(Feed detail) {
        if (mHeaderView != null) {
            TextView urlText = (TextView) mHeaderView.findViewById(R.id.ware_link);
            // A missing or empty link, or the literal text "null", hides the link view.
            if (detail.picl != null && detail.picl.length() > 0 && !detail.picl.equals("null")) {
                // toString drops spans from an earlier call, so running this again wraps the same
                // plain label instead of nesting anchors.
                String link = urlText.getText().toString();
                urlText
                        .setText(Html.fromHtml("<a href=\"" + detail.picl + "\">" + link + "</a>"));
                // Without LinkMovementMethod the anchor would render but not respond to taps.
                urlText.setMovementMethod(LinkMovementMethod.getInstance());
                urlText.setVisibility(View.VISIBLE);
            } else {
                urlText.setVisibility(View.GONE);
            }
        }
    }

    private String getFromString(String from) {
        // The literal text "null" counts as absent, so nothing is shown; otherwise a fixed Chinese
        // label is placed before the source name.
        if (from == null || from.equals("null")) {
            return "";
        } else {
            return "来自" + from;
        }
    }

    @SuppressWarnings("unchecked")
    private void addFeedDetailRequest() {
        // Sends only the feed id with no page number; the handler treats any detail result as page
        // 1.
        Request request = new Request(0l, Constants.TYPE_FEED_DETAIL);
        request.setData(new Object[] {
            mFeed._id
        });
        
        request.addObserver(new Observer() {

            public void update(Observable observable, Object data) {
                // Non-null data is the detail; null data with error status stores the request and
                // opens the retry dialog, and null data with any other status is ignored.
                if (data != null) {
                    Message msg = Message.obtain(mHandler, ACTION_FEED_DETAIL, data);
                    mHandler.sendMessage(msg);
                } else if (request.getStatus() == Constants.STATUS_ERROR) {
                    mCurrentRequest = request;
                    Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                    mHandler.sendMessage(msg);
                }
            }
        });
        mService.getFeedDetail(request);
    }

    /**
     * Last comment page requested; reset to 1 on each detail result and incremented before
     * sending, so the first scroll-triggered request asks for page 2.
     */
    private int page = 1;

    /**
     * Set once a later page reports isEnd == 1. After that addCommentRequest sends nothing until the
     * next detail result clears it.
     */
    private boolean mReachEnd = false;

    /**
     * Attached only when a first page reports more comments, so pages load only after that.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {

            switch (scrollState) {

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    // Load the next comment page once the list is scrolled near its end
                    int lastItem = view.getFirstVisiblePosition() + view.getChildCount();
                    // lastItem counts the header, the adapter count does not. Example: first
                    // visible 10 and 8 children give 18; with 20 comments 18 >= 18, so the next
                    // page is requested.
                    if (lastItem >= mListAdapter.getCount() - 2) {

                        addCommentRequest();
                    }
                }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressWarnings("unchecked")
    private void addCommentRequest() {
        // Once a page has reported the end, further scrolling sends nothing until a detail result
        // clears the flag.
        if (!mReachEnd) {
            Request request = new Request(0l, Constants.TYPE_FEED_COMMNET);
            // Incremented before the data is built, so the request carries the new page number.
            page++;
            request.setData(new Object[] {
                    mFeed._id, page
            });

            request.addObserver(new Observer() {

                public void update(Observable observable, Object data) {
                    if (data != null) {
                        Message msg = Message.obtain(mHandler, ACTION_FEED_COMMENT, data);
                        mHandler.sendMessage(msg);
                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                }
            });
            // Comment pages are sent through the same service call as the detail but with the
            // comment type, and their results come back as ACTION_FEED_COMMENT.
            mService.getFeedDetail(request);
        }
    }

    /**
     * start is true for a detail result, which replaces the whole list, and false for a later
     * page, which is appended.
     */
    private synchronized void inflateCommentList(FeedDetail detail, boolean start) {
        ArrayList<Comment> comments = detail.comments;
        ArrayList<Feed> items = new ArrayList<Feed>();
        if(comments!=null)
        {
	        for (int i = 0; i < comments.size(); i++) {
	            Comment comment = comments.get(i);
	            // Comments without a person are dropped, so a page can add fewer rows than the
	            // comments it had; a null list adds none.
	            if(comment.person!=null)
	            {
		            // Each comment becomes a Feed row: its id, comment id, text, commenter and
		            // time come from the comment, and owner, outId and type from the parent feed.
		            Feed event = new Feed();
		            event._id= comment._feed_id;
		            event.feedUserId = mFeed.person._id;
		            event.outId = mFeed.outId;
		            event.commentId = comment._id;
		            event.commentContent = comment.content;
		            event.person = comment.person;
		            event.time = comment.time;
		            event.content = new FeedContent();
		            event.content.title = comment.content;
		            event.pic = comment.person.pic;
		            event.type = mFeed.type;
		            items.add(event);
	            }
	        }
        }
        // A first page with more to come attaches the scroll listener and the footer, and a later
        // page marking the end sets mReachEnd and drops the footer. A first page already at the
        // end attaches neither.
        if (start && detail.isEnd != 1) {
            mListView.setOnScrollListener(scrollListener);
            // A reload finds the footer of the first load still there.
            mListView.removeFooterView(mFooterView);
            // Removing first keeps the footer attached only once when a reload hits this branch
            // again.
            mListView.addFooterView(mFooterView);
        } else if (!start && detail.isEnd == 1) {
            mReachEnd = true;
            mListView.removeFooterView(mFooterView);
        }
        if (!start) {
            // Appends to the adapter built by the first page, then notifies once for the whole
            // batch.
            int size = items.size();
            for (int i = 0; i < size; i++) {
                mListAdapter.add(items.get(i));
            }
            mListAdapter.notifyDataSetChanged();
        } else {
            // Assignable to a Feed field, so FeedDetail is a Feed subtype; the tap handlers and
            // comment deletion read it in message mode.
            mFeedDetail = detail;
            if (getIntent().getBooleanExtra("message", false)) {
                // In message mode the header was built from the passed feed, so it is rebuilt from
                // the detail; otherwise only the comment count and link are refreshed.
                inflateHeader(detail);
            } else {
                TextView commentView = (TextView) mHeaderView.findViewById(R.id.comment);
                commentView.setText(getCommentString(detail.comment));
                inflateLink(detail);
            }
            if (detail.type == Constants.FEED_TYPE_WEIBO) {
                mTabTransfer.setEnabled(true);
                mTabTransfer.setTextColor(0xffffffff);
            } else {
                mTabTransfer.setEnabled(false);
                mTabTransfer.setTextColor(0xff888888);
            }
            // Every detail result gets a new adapter, which discards rows appended from earlier
            // pages.
            mListAdapter = new NewEventDetailListAdapter(this, items);
            mListView.setAdapter(mListAdapter);
        }
    }

    protected boolean isSelfFeed(Feed feed) {

        // True only when content and login info both exist and the content's bodyUserId matches
        // the logged-in user.
        return feed.content != null && LoginActivity.mBarInfo != null
                && feed.content.bodyUserId == LoginActivity.mBarInfo.userId;
    }

    /** The request that failed last, stored by its observer; the error dialog's retry resends it. */
    private Request mCurrentRequest;

    /* Selects the given list position, one row further when show is set */
    protected void requestLayout(boolean show, int position) {
        if (show) {
            // Example: position 3 selects row 4 with show set and row 3 without.
            mListView.setSelection(position + 1);
        } else {
            mListView.setSelection(position);
        }
    }

    public Drawable getThumbnail(String url, String key) {
        // Looks up by URL; on a miss it queues a fetch with id -1 under the key and returns the
        // large ware sample meanwhile.
        Drawable thumb = CachedThumbnails.lookupThumbnail(this, url);
        if (thumb == null) {
            addThumbnailRequest(-1, key);
            thumb = CachedThumbnails.getWareSampleIcon_Large(this);
        }
        return thumb;
    }

    public Drawable getThumbnail(long userId, String profileKey) {
        // Looks up by user id; on a miss it queues a fetch for that user and returns the default
        // icon meanwhile.
        Drawable thumb = CachedThumbnails.lookupThumbnail(this, userId);
        if (thumb == null) {
            addThumbnailRequest(userId, profileKey);
            thumb = CachedThumbnails.getDefaultIcon(this);
        }
        return thumb;
    }

    @SuppressWarnings("unchecked")
    private void addThumbnailRequest(long userId, String profileKey) {

        Request request = new Request(0l, Constants.TYPE_ICON);
        // userId is -1 for pictures and a real user id for profile icons; mHandler splits results
        // on that value.
        request.setData(new Object[] {
                userId, profileKey
        });

        request.addObserver(new Observer() {

            public void update(Observable observable, Object data) {
                if (data != null) {
                    Message msg = Message.obtain(mHandler, ACTION_PROFILE_ICON, data);
                    mHandler.sendMessage(msg);
                } else {
                    if (request.getStatus() == Constants.STATUS_ERROR) {
                        // A failed list or detail request stays the one that the retry resends.
                        if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
                            mCurrentRequest = request;
                        }
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        // Icon results come back as an Image whose _id repeats the userId sent here.
        mService.getIcon(request);
    }

    @SuppressWarnings("unchecked")
    private void addDeleteFeedRequest() {
        // The waiting dialog is dismissed by mHandler on a result, or by the observer on an error.
        WaitingDialog.show(this, R.string.deleting);
        Request request = new Request(0l, Constants.TYPE_DELETE_FEED);
        request.setData(new Object[] {
            mFeed._id
        });

        request.addObserver(new Observer() {

            public void update(Observable observable, Object data) {
                if (data != null) {
                    Message msg = Message.obtain(mHandler, ACTION_DELETE_FEED, data);
                    mHandler.sendMessage(msg);
                } else {
                    if (request.getStatus() == Constants.STATUS_ERROR) {
                        WaitingDialog.dismiss();
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        mService.deleteFeed(request);

    }

    public void addDeleteCommentRequest(long commentId) {
        WaitingDialog.show(this, R.string.deleting);
        Request request = new Request(0l, Constants.TYPE_DELETE_COMMNET);
        Object[] data;
        // An appId of 0 falls back to a fixed value chosen by feed type.
        long appId = mFeed.appId;
        if (appId == 0) {
            if (mFeed.type == Constants.FEED_TYPE_WEIBO) {
                appId = 12005723L;
            } else {

                appId = 12030820L;
            }
        }
        // In message mode the appId is always chosen from the detail's type and the detail's outId
        // is sent, so mFeedDetail must already be loaded. Data order is feed id, outId, comment
        // id, appId.
        if (getIntent().getBooleanExtra("message", false)) {
            if (mFeedDetail.type == Constants.FEED_TYPE_WEIBO) {
                appId = 12005723L;
            } else {

                appId = 12030820L;
            }
            data = new Object[] {
                    mFeed._id, mFeedDetail.outId, commentId, appId
            };
        } else {
            data = new Object[] {
                    mFeed._id, mFeed.outId, commentId, appId
            };
        }
        request.setData(data);

        request.addObserver(new Observer() {

            public void update(Observable observable, Object data) {
                if (data != null) {
                    Message msg = Message.obtain(mHandler, ACTION_DELETE_COMMENT, data);
                    mHandler.sendMessage(msg);
                } else {
                    if (request.getStatus() == Constants.STATUS_ERROR) {
                        WaitingDialog.dismiss();
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        mService.deleteComment(request);

    }

    /**
     * Dialog ids for showDialog; they form a separate space from the message codes.
     */
    private static final int DIALOG_NETWORK_ERROR = 100;

    private static final int DIALOG_DELETE_CONFIRM = 200;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DIALOG_NETWORK_ERROR:
                // The Activity creates a managed dialog once and reuses it, so the retry button
                // reads mCurrentRequest when clicked and resends whichever request failed last.
                builder = new AlertDialog.Builder(this);
                dialog = builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                        R.string.network_error_list_footer).setMessage(R.string.network_error_msg)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                mService.getFeedDetail(mCurrentRequest);
                            }
                        }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Cancelling the error dialog closes the whole screen.
                                        finish();
                                    }
                                }).create();
                break;

            case DIALOG_DELETE_CONFIRM:
                builder = new AlertDialog.Builder(this);
                dialog = builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                        R.string.delete_title).setMessage(R.string.delete_msg).setPositiveButton(
                        R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The feed is deleted only after this confirmation; the delete tab
                                // merely opens the dialog.
                                addDeleteFeedRequest();
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {}
                        }).create();
                break;

            default:
                break;
        }
        return dialog;
    }

    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity,
     * and every view update from a result happens here.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_FEED_DETAIL: {
                    // A fresh detail means the list restarts at page 1 and may page again.
                    page=1;
                    mReachEnd = false;
                    FeedDetail feed = (FeedDetail) msg.obj;
                    inflateCommentList(feed, true);
                    // Passing start false fills the name, star and icon, which message mode left
                    // out at startup.
                    inflateProfile(feed, false);
                    mProgressIndicator.setVisibility(View.GONE);
                    mEmptyContentIndicator.setVisibility(View.VISIBLE);
                }
                    break;

                case ACTION_FEED_COMMENT: {

                    FeedDetail feed = (FeedDetail) msg.obj;
                    inflateCommentList(feed, false);
                }
                    break;

                case ACTION_NETWORK_ERROR:
                    try {
                        // Any exception from showDialog is caught and ignored, so an error result
                        // cannot stop the handler.
                        showDialog(NewEventInfoActivity.DIALOG_NETWORK_ERROR);
                    } catch (Exception e) {

                    }
                    break;
                case ACTION_PROFILE_ICON:
                    Image image = (Image) msg.obj;
                    // An id of -1 marks a ware or media picture rather than a user icon. Its
                    // bitmap is held in mPictureBitmap so it can be recycled when the next one
                    // arrives or in onDestroy. Any other id is a user id, and that icon goes into
                    // the shared thumbnail cache instead.
                    if (image._id == -1) {
                        // Pictures share one bitmap field, so only the latest ware or media
                        // picture is held at once.
                        if (mPictureBitmap != null) {
                            mPictureBitmap.recycle();
                            mPictureBitmap = null;
                        }
                        if (image.icon != null) {
                            mPictureBitmap = ((BitmapDrawable) image.icon).getBitmap();
                            
                        }
                    } else {
                        CachedThumbnails.cacheThumbnail(NewEventInfoActivity.this, image._id,
                                image.icon);
                    }
                    if (image._id == -1) {
                        // mWareImage is set only when the header had a ware. Otherwise the
                        // image goes to the media picture view.
                        if (mWareImage != null) {
                            mWareImage.setImageDrawable(image.icon);
                        } else {
                            mPictureView.setImageDrawable(image.icon);
                        }
                    } else {
                        // User icons update views only after an adapter exists; before that they
                        // are just cached. The author's icon goes to the profile view, and any
                        // other user's icon refreshes the list so rows read the cache again.
                        if (mListAdapter != null) {
                            if (image._id == mFeed.person._id) {

                                mProfileIcon.setImageDrawable(image.icon);
                                mProfileIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {

                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case ACTION_DELETE_FEED: {
                    WaitingDialog.dismiss();
                    // The observer sends only non-null data, so msg.obj here is the Boolean result
                    // of the delete.
                    boolean result = (Boolean) msg.obj;
                    if (result) {
                        // A feed whose type is not 1 in both places, or in mFeed while the detail has
                        // not arrived, marks the share list for refresh. Otherwise the personal
                        // page list is marked, and also the message list when opened from a
                        // message. The activity closes whatever the result.
                        if (mFeed.type != Constants.FEED_TYPE_WEIBO && (mFeedDetail == null || mFeedDetail.type != Constants.FEED_TYPE_WEIBO)) {
                            ShareActivity.mFreshNeeded = true;
                        } else {
                            PersonalPageListActivity.mFreshNeeded_new = true;
                            if (getIntent().getBooleanExtra("message", false)) {

                                PersonalPageListActivity.mFreshNeeded_message = true;
                            }
                        }
                        Toast.makeText(NewEventInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NewEventInfoActivity.this, "对不起, 删除失败, 只能删除本人发表的新鲜事", Toast.LENGTH_LONG).show();
                    }
                    // The screen closes after both success and failure.
                    finish();
                }
                    break;
                case ACTION_DELETE_COMMENT: {
                    WaitingDialog.dismiss();
                    boolean result = (Boolean) msg.obj;
                    if (result) {
                        // A deleted comment marks the personal page list for refresh and reloads
                        // the detail, which resets paging and rebuilds the adapter.
                        PersonalPageListActivity.mFreshNeeded_new = true;
                        Toast.makeText(NewEventInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                        mProgressIndicator.setVisibility(View.VISIBLE);
                        mEmptyContentIndicator.setVisibility(View.GONE);
                        addFeedDetailRequest();
                    } else {
                        Toast.makeText(NewEventInfoActivity.this, "对不起, 删除失败, 只能删除本人的回复", Toast.LENGTH_LONG).show();
                    }
                }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picture:
            case R.id.thumbnail:
            case R.id.picture_title:
                // Tag set by inflateHeader to the large image URL; only the ware image and the two
                // header picture views get this listener among these ids.
                String url = (String) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("url", url);
                intent.setClass(NewEventInfoActivity.this, ViewImageActivity.class);
                startActivity(intent);
                break;
            case R.id.tab_delete:
                showDialog(DIALOG_DELETE_CONFIRM);
                break;
            case R.id.tab_comment:
                // mFeed is changed even in message mode, where the detail is sent instead.
                mFeed.feedUserId = mFeed.person._id;
                intent = new Intent();
                intent.setClass(NewEventInfoActivity.this, MessageEditorActivity.class);
                if (getIntent().getBooleanExtra("message", false)) {
                    // As for the profile below, taps wait for the detail.
                    if (mFeedDetail == null) {
                        return;
                    }
                    mFeedDetail.feedUserId = mFeed.person._id;
                    intent.putExtra("feed", mFeedDetail);
                } else {
                    intent.putExtra("feed", mFeed);
                }
                intent.putExtra("type", Constants.ADD_FEED_TYPE_REPLY);
                startActivity(intent);
                break;
            case R.id.tab_mail:
                intent = new Intent();
                intent.setClass(NewEventInfoActivity.this, MessageEditorActivity.class);
                // Like reply, reposting in message mode waits for the detail and sends it in place
                // of the passed feed.
                if (getIntent().getBooleanExtra("message", false)) {
                    if (mFeedDetail == null) {
                        return;
                    }
                    intent.putExtra("feed", mFeedDetail);
                } else {
                    intent.putExtra("feed", mFeed);
                }
                intent.putExtra("type", Constants.ADD_FEED_TYPE_TRANSFER);
                startActivity(intent);
                break;
            case R.id.person_profile:
                intent = new Intent();
                // The profile screen gets the detail in message mode and the passed feed
                // otherwise.
                if (getIntent().getBooleanExtra("message", false)) {
                    if (mFeedDetail == null) {
                        return;
                    }
                    intent.putExtra("feed", mFeedDetail);
                } else {
                    intent.putExtra("feed", mFeed);
                }
                intent.setClass(NewEventInfoActivity.this, PersonInfoActivity.class);
                startActivity(intent);
                break;
        }

    }

    private String getCommentString(int comment) {
        // The comment count behind a fixed Chinese label; 0 is shown as is.
        return "评论" + comment;
    }

    private String getTransferString(int transfer) {
        // The repost count behind a fixed Chinese label, in the same form as the comment count.
        return "转载" + transfer;
    }

}
