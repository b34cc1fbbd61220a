/*
 * Shows a paged list of Star entries for one category, fetches the next page as the user scrolls
 * near the bottom, and lets the user follow or unfollow each entry's person. Every network call
 * builds a Request, attaches an Observer and hands it to the service. Each observer only posts a
 * Message to mHandler, so views and the adapter are changed only in handleMessage. Thumbnails come
 * from CachedThumbnails; on a miss a default icon is shown and a fetch is started. A failed
 * request is kept in mCurrentRequest so the error dialog's retry can resend it, and follow changes
 * recorded in the static map are applied on resume when mFreshView is set.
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
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.BooleanResult;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedContent;
import com.lanbelia.taojianghu.model.FeedMessage;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.model.Star;
import com.lanbelia.taojianghu.network.ITaojianghuService;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class DarenListActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Message "what" codes that mHandler dispatches on, one for each kind of request outcome the
     * observers report.
     */
    private static final int ACTION_DAREN_LIST = 1;
    private static final int ACTION_NETWORK_ERROR = 2;
    private static final int ACTION_PROFILE_ICON = 3;
    private static final int ACTION_FOLLOW_SOMEONE = 4;
    private static final int ACTION_CANCEL_FOLLOW_SOMEONE = 5;

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 100;

    private View mFooterView;
    private View mProgressIndicator;
    private View mEmptyContentIndicator;
    /**
     * Set once a page reports isEnd == 1 or arrives empty; after that addStarListRequest sends
     * nothing more.
     */
    private boolean mReachEnd = false;
    private ListView mListView;

    private ITaojianghuService mService;
    /** The request that failed last, stored by its observer; the error dialog's retry resends it. */
    private Request mCurrentRequest;
    private long category_id;
    private DarenListAdapter mListAdapter;
    
    /**
     * True until the first page arrives; that page creates the adapter, and every later page is
     * appended to it.
     */
    private boolean startList = true;
    
    /**
     * Allows one follow or unfollow request at a time; the request's observer clears it whatever
     * the outcome.
     */
    private boolean mOperationOnGoing = false;

    /**
     * Bound to the looper of the thread that constructs the activity, so results posted from
     * observers are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_DAREN_LIST: {
                    ArrayList<Star> starList = (ArrayList<Star>) msg.obj;
                    // Only the first reply is treated as the start page; clearing the flag makes
                    // every later reply append.
                    if (startList) {
                        inflateList(starList, true);
                        startList = false;
                    } else {
                        inflateList(starList, false);
                    }

                    // Hides the full-screen loader once any page has arrived, whether or not it
                    // held items.
                    mProgressIndicator.setVisibility(View.GONE);
                    mEmptyContentIndicator.setVisibility(View.VISIBLE);
                    break;
                }

                case ACTION_NETWORK_ERROR:
                    try {
                        showDialog(DIALOG_NETWORK_ERROR);
                    } catch (Exception e) {}
                    break;

                case ACTION_PROFILE_ICON: {
                    Image image = (Image) msg.obj;
                    // Stores the fetched icon under its image id; the redraw makes getView call
                    // getThumbnail again, which now finds it in the cache.
                    CachedThumbnails.cacheThumbnail(DarenListActivity.this,
                            image._id, image.icon);
                    mListAdapter.notifyDataSetChanged();
                    break;
                }
                case ACTION_FOLLOW_SOMEONE:{
                    // The reply carries the row's Star in result.data; setting isFollow swaps
                    // which button that row shows on the redraw.
                    WaitingDialog.dismiss();
                    BooleanResult result = (BooleanResult)msg.obj;
                    if(result.success){
                        Star star = (Star)result.data;
                        star.isFollow = true;
                        mListAdapter.notifyDataSetChanged();
                    }else{
                        // On failure the Star is left unchanged, so the row keeps its old button.
                        Toast.makeText(
                                DarenListActivity.this,
                                "对不起, 操作失败, 请稍后再试",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case ACTION_CANCEL_FOLLOW_SOMEONE:{
                    WaitingDialog.dismiss();
                    BooleanResult result = (BooleanResult)msg.obj;
                    if(result.success){
                        Star star = (Star)result.data;
                        star.isFollow = false;
                        mListAdapter.notifyDataSetChanged();
                    }else{
                        Toast.makeText(
                                DarenListActivity.this,
                                "对不起, 操作失败, 请稍后再试",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                
            }
        }
    };

    /**
     * Set by other code together with setFollowStatus; onResume applies the recorded statuses only
     * while this is true.
     */
    protected static boolean mFreshView = false;
    /**
     * Static, so it is shared by every instance; keyed by person id, and a later call for the same
     * id overwrites the earlier status.
     */
    private static HashMap<Long, Boolean> mFollowStatusMap = new HashMap<Long, Boolean>(); 
    
    protected static void setFollowStatus(long personId, boolean isFollow){
        mFollowStatusMap.put(personId, isFollow);
    }
    
    /**
     * Walks every adapter row and copies the recorded status onto rows whose person id is in the
     * map; rows with a null person or no entry keep their flag. It returns true in both branches.
     */
    private boolean dealFollowStatus(){
        if(mFollowStatusMap.size() > 0 && mListAdapter != null){
            int size = mListAdapter.getCount();
            Star item;

            for (int i = 0; i < size; i++) {
                item = mListAdapter.getItem(i);
                if(item.person != null && mFollowStatusMap.containsKey(item.person._id)){
                    item.isFollow = mFollowStatusMap.get(item.person._id);
                }
            }
            
            return true;
        }
        return true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Both branches redraw; only the fresh case first applies the recorded statuses and then
        // clears the flag, so the next resume just redraws.
        if(mFreshView && mListAdapter != null){
            dealFollowStatus();
            mListAdapter.notifyDataSetChanged();
            mFreshView = false;
        }else if(mListAdapter != null){
            mListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Attached only when the first page is not the last, so an already complete list never
     * triggers more requests.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    int first = view.getFirstVisiblePosition();
                    int count = view.getChildCount();
                    // Fires when scrolling stops within two rows of the end, e.g. first = 10,
                    // count = 8 and 20 rows gives 18 >= 18, so the next page is requested.
                    if (first + count >= mListAdapter.getCount() - 2) {
                        addStarListRequest();
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

    };

    /**
     * Last page number requested; it is incremented before each request, so the first request asks
     * for page 1.
     */
    private int page = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mService = TaojianghuService.getServiceInstance(this);

        // -100 marks "not in saved state", and the intent extra is then used, or -1 when there are
        // no extras. A recreated list reads back the "_id" that onSaveInstanceState stored.
        category_id = (savedInstanceState != null) ? savedInstanceState
                .getLong("_id") : -100L;
        if (category_id == -100L) {
            Bundle extras = getIntent().getExtras();
            category_id = (extras != null) ? extras
                    .getLong("_id") : -1L;
        }
        
        setContentView(R.layout.asset_list);
        setupViews();
        // A new instance starts with no pending follow refresh.
        mFreshView = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("_id", category_id);
    }

    private void setupViews() {
        mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
        // This view is made visible by the handler once the first page has been handled.
        mEmptyContentIndicator = findViewById(R.id.asset_list);

        mListView = getListView();
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mListView.setOnItemClickListener(this);

        // Inflated once and kept, so inflateList can add and later remove the same instance.
        mFooterView = LayoutInflater.from(this).inflate(
                R.layout.asset_list_footer, null);

        Button retryButton = (Button) mFooterView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Starts the first page; its reply creates the adapter, so mListAdapter stays null until
        // then.
        addStarListRequest();
    }

    /**
     * Only the first element's isEnd is checked. A start page that is not the end adds the scroll
     * listener and the footer; a later page marked as the end removes the footer; an empty or null
     * list marks the end. Items are then appended, or on the start page the list becomes the
     * adapter.
     */
    private void inflateList(ArrayList<Star> starList, boolean startPage) {
        if (starList != null && starList.size() > 0) {
            if (startPage && starList.get(0).isEnd != 1) {
                mListView.setOnScrollListener(scrollListener);
                // Footer is added as not selectable, so tapping it does not reach onItemClick.
                mListView.addFooterView(mFooterView, null, false);
            } else if (!startPage && starList.get(0).isEnd == 1) {
                mReachEnd = true;
                mListView.removeFooterView(mFooterView);
            }
        } else {
            mReachEnd = true;
        }

        if (!startPage) {
            int size = starList.size();
            for (int i = 0; i < size; i++) {
                mListAdapter.add(starList.get(i));
            }

            mListAdapter.notifyDataSetChanged();
            return;
        }
        // The start page's list becomes the adapter's backing list, so later add calls grow that
        // same list.
        mListAdapter = new DarenListAdapter(this, starList);
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Does nothing once mReachEnd is set; the data is [category_id, page], in that order.
     */
    private void addStarListRequest() {
        if (!mReachEnd) {
            final Request request = new Request(0L,
                    Constants.TYPE_STAR_LIST);
            // The page count advances before the reply is known; a retry resends the same Request
            // object, so it asks for the same page again.
            page++;
            request.setData(new Object[] {
                    category_id, page
            });
    
            request.addObserver(new Observer() {
                public void update(Observable o, Object arg) {
    
                    // A non-null arg is the result. A null arg with status STATUS_ERROR is reported as a
                    // network error, and any other null outcome is ignored.
                    if (arg != null) {
                        Message msg = Message.obtain(mHandler, ACTION_DAREN_LIST,
                                arg);
                        mHandler.sendMessage(msg);
                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR,
                                arg);
                        mHandler.sendMessage(msg);
                    }
                }
            });
    
            mService.getStarList(request);
        }
    }

    /**
     * Ignored while another follow or unfollow is running. obj is the row's Star, which the
     * handler reads back from result.data as a Star.
     */
    public void addFollowRequest(long personId, Object obj) {
        if(!mOperationOnGoing){
            mOperationOnGoing = true;
            // The waiting dialog is shown on the parent activity that hosts this one.
            WaitingDialog.show(getParent(), R.string.zhixingzhong);
            final Request request = new Request(0L,
                    Constants.TYPE_FOLLOW_SOMEONE);
            request.setData(new Object[] {
                    personId, obj
            });
            request.addObserver(new Observer() {
                public void update(Observable o, Object arg) {
    
                    if (arg != null) {
                        Message msg = Message.obtain(mHandler, ACTION_FOLLOW_SOMEONE,
                                arg);
                        mHandler.sendMessage(msg);
                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR,
                                arg);
                        mHandler.sendMessage(msg);
                    }
                    // Runs for every outcome, including a null result that is not an error, so the
                    // guard is never left set by a finished request.
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
            });
    
            mService.followSomeone(request);
        }
    }

    /**
     * Same flow as addFollowRequest, but through cancelFollowSomeone and the cancel message code.
     */
    public void addCancelFollowRequest(long personId, Object obj) {
        if(!mOperationOnGoing){
            mOperationOnGoing = true;
            WaitingDialog.show(getParent(), R.string.zhixingzhong);
            final Request request = new Request(0L,
                    Constants.TYPE_CANCEL_FOLLOW);
            request.setData(new Object[] {
                    personId, obj
            });
            request.addObserver(new Observer() {
                public void update(Observable o, Object arg) {
    
                    if (arg != null) {
                        Message msg = Message.obtain(mHandler, ACTION_CANCEL_FOLLOW_SOMEONE,
                                arg);
                        mHandler.sendMessage(msg);
                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR,
                                arg);
                        mHandler.sendMessage(msg);
                    }
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
            });
    
            mService.cancelFollowSomeone(request);
        }
    }

    /**
     * A cache hit is returned directly; a miss starts a fetch and returns the default icon, and
     * the fetched icon is cached and shown on a later redraw.
     */
    public Drawable getThumbnail(long imageId, String iconUrl) {

        Drawable result = CachedThumbnails
                .lookupThumbnail(this, imageId);

        if (result == null) {
            addThumbnailRequest(imageId, iconUrl);
            result = CachedThumbnails.getDefaultIcon(this);
        }

        return result;
    }

    private void addThumbnailRequest(final long imageId, final String iconUrl) {

        final Request request = new Request(0L,
                Constants.TYPE_ICON);
        request.setData(new Object[] {
                imageId, iconUrl
        });

        request.addObserver(new Observer() {
            public void update(Observable o, Object arg) {

                if (arg != null) {
                    Message msg = Message.obtain(mHandler,
                            ACTION_PROFILE_ICON, arg);
                    mHandler.sendMessage(msg);
                } else if (request.getStatus() == Constants.STATUS_ERROR) {
                    // A failed list or detail request stays the one that the retry resends.
                    if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                    }
                    Message msg = Message.obtain(mHandler,
                            ACTION_NETWORK_ERROR, arg);
                    mHandler.sendMessage(msg);
                }
            }
        });

        mService.getIcon(request);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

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
                                        // Resends whatever request was stored last through
                                        // getStarList.
                                        mService.getStarList(mCurrentRequest);
                                    }
                                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Cancel closes the whole list screen.
                                        finish();
                                    }
                                }).create();
                break;

            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Builds a Feed for the tapped row: the feed id is the Star's _id, the title holds the
     * person's weibo text, and the copied person's weibo is replaced by the Star's description.
     */
    protected void itemClicked(int position) {
        Star star = mListAdapter.getItem(position);
        Feed feed = new Feed();
        feed._id = star._id;
        // A copy of star.person, so the weibo set below leaves the list's own Star as it was.
        Parcel parcel = Parcel.obtain();
        star.person.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts from the data just written.
        parcel.setDataPosition(0);
        feed.person = Person.CREATOR.createFromParcel(parcel);
        // The parcel is returned to the pool only after the copy has been read out.
        parcel.recycle();
        feed.content = new FeedContent();
        feed.content.title = new FeedMessage();
        feed.content.title.content = star.person.weibo;
        feed.person.weibo = star.desc;
        Intent intent = new Intent();
        intent.setClass(DarenListActivity.this, PersonInfoActivity.class);
        intent.putExtra("feed", feed);
        startActivity(intent);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions map straight onto adapter rows, since the only extra list view is the footer,
        // which is not selectable.
        itemClicked(position);
    }

}
