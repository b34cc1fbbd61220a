/*
 * Shows the juhuasuan deal list. onCreate builds the views, then sends a list request through
 * TaojianghuService. The request's observer posts the result or a failure to mHandler, so the list
 * and the dialogs change only in handleMessage. Each JuHuaSuan is mapped into a Ware for
 * JuHuaSuanListAdapter, and tapping a row opens WareDetailActivity with that Ware. getThumbnail
 * returns a cached icon, or a placeholder while it requests the icon; when the icon arrives it is
 * cached and the adapter is told to redraw. A self-rescheduling runnable on mHandler cycles three
 * intro images every two seconds between onResume and onPause.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.JuHuaSuan;
import com.lanbelia.taojianghu.model.Ware;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聚划算
 */
public class JuHuaSuanActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Message codes for mHandler: list result, a failed request, and a downloaded icon.
     */
    private static final int ACTION_JU_LIST = 1;
    private static final int ACTION_NETWORK_ERROR = 2;
    private static final int ACTION_PROFILE_ICON = 3;

    private TaojianghuService mService;
    private View mProgressIndicator;
    private JuHuaSuanListAdapter mListAdapter;
    /** The request that failed last, stored by its observer; the error dialog's retry resends it. */
    private Request mCurrentRequest;
    private View mEmptyContentIndicator;
    private ListView mListView;
    private ImageView mJuStepImage, mJuIndicatorImage;
    
    /**
     * Index 0 to 2 of the intro image shown; the first tick after a resume moves it on by one.
     */
    private int mCurrentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mService = TaojianghuService.getServiceInstance(this);

        setContentView(R.layout.ju_activity);

        // We found the view by calling findViewById().
        TextView tv = (TextView) findViewById(R.id.title);

        String title = getTiTle();
        tv.setText(title);
        
        TextView refreshButton = (TextView) findViewById(R.id.fresh);
        // The header button stays hidden; inflateHeader sets its text and listener but hides it
        // again.
        refreshButton.setVisibility(View.GONE);
        
        mJuStepImage = (ImageView)findViewById(R.id.intro_step);
        mJuIndicatorImage = (ImageView)findViewById(R.id.intro_indicator);

        setupViews();
        // Sent only after setupViews, because the result goes into mListView and the indicators
        // found there.
        addJuListRequest();
    }
    
    /**
     * Cycles through the three intro pages, rescheduling itself each time.
     */
    private Runnable mIntroRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// Pre-increment and then modulo wrap the page: 0 becomes 1, 1 becomes 2, and 2 becomes
			// 3 % 3 = 0.
			mCurrentPage = ++mCurrentPage % 3;
			switch(mCurrentPage){
			case 0:
				mJuStepImage.setImageResource(R.drawable.juhuasuan_1);
		        mJuIndicatorImage.setImageResource(R.drawable.juhuasuan_1_indiator);
				break;
			case 1:
				mJuStepImage.setImageResource(R.drawable.juhuasuan_2);
		        mJuIndicatorImage.setImageResource(R.drawable.juhuasuan_2_indiator);
				break;
			case 2:
				mJuStepImage.setImageResource(R.drawable.juhuasuan_3);
		        mJuIndicatorImage.setImageResource(R.drawable.juhuasuan_3_indiator);
				break;
			}
			
			// Posting again keeps the cycle going every 2000 ms until cancelIntroPage removes the
			// pending post.
			scheduleIntroPage();
			
		}
	};
	
	private void scheduleIntroPage(){
		// Posts to mHandler, so run executes on the handler's thread, in turn with the request
		// results.
		mHandler.postDelayed(mIntroRunnable, 2000);
	}
	
	private void cancelIntroPage(){
		mHandler.removeCallbacks(mIntroRunnable);
	}

    @Override
    public void onPause() {
        super.onPause();
        
        // Stops the cycle while the screen is not in front; onResume starts it again and
        // mCurrentPage keeps its value.
        cancelIntroPage();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	scheduleIntroPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    private String getTiTle(){
        return getString(R.string.tab_juhuasuan);
    }

    private void setupViews() {
        mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
        // mEmptyContentIndicator holds the asset_list container, made visible once the views are
        // set up and again when results arrive.
        mEmptyContentIndicator = findViewById(R.id.asset_list);

        mListView = (ListView) findViewById(android.R.id.list);

        TextView emptyText = (TextView) findViewById(R.id.list_empty_text);
        
        // The empty view shows no text, so a list with no deals is blank.
        emptyText.setText("");

        mListView.setEmptyView(findViewById(R.id.list_empty));

        mListView.setOnItemClickListener(this);

        mListView.setDivider(null);

        inflateHeader();
        inflateList();
    }

    /**
     * Set up header views for this screen.
     */
    private void inflateHeader() {
    	
		// Clicks would go to onClick and then howToBuy, but the button is kept hidden here, as in
		// onCreate.
		TextView refreshButton = (TextView) findViewById(R.id.fresh);
		refreshButton.setText(R.string.how_to_buy);
		refreshButton.setOnClickListener(this);
		refreshButton.setVisibility(View.GONE);
    }

    /**
     * Hide the progress indicator and show the list container.
     */
    private void inflateList() {

    	// No items are added here; it only switches the two indicators, and handleMessage makes
    	// the same two calls again when the list arrives.
    	mProgressIndicator.setVisibility(View.GONE);
    	mEmptyContentIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * 获取聚划算列表
     */
    private void addJuListRequest() {
        Request request = new Request(0, Constants.TYPE_JU_LIST);
        request.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                // A null result with any status other than STATUS_ERROR sends nothing, and the screen
                // is left as it is.
                if (data != null) {
                    // Handing the result to mHandler moves the view changes into handleMessage
                    // instead of doing them inside update.
                    Message msg = Message.obtain(mHandler,
                            ACTION_JU_LIST, data);
                    mHandler.sendMessage(msg);
                } else {
                    if (request.getStatus() == Constants.STATUS_ERROR) {
                        // Stored so that the error dialog's retry can resend this same request
                        // object.
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler,
                                ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                }

            }
        });
        mService.getJuList(request);
    }

    /**
     * 填充聚划算列表
     */
    private void inflateJuList(ArrayList<JuHuaSuan> juList) {
        // A null juList yields an empty adapter, so the list's empty view is shown.
        ArrayList<Ware> list = new ArrayList<Ware>();
        if (juList != null) {
            for (int i = 0; i < juList.size(); i++) {
            	JuHuaSuan juhuasuan = juList.get(i);
                // Each Ware gets the id, the price strings built as "￥" + price + "元", the picture
                // URL and the name. A sale ending 60000 ms from now gives remainingTime 60000, and
                // one already over gives a negative value.
                Ware item = new Ware();
                item._id = juhuasuan._id;
                // The time left from now to the end of the sale, in milliseconds.
                item.remainingTime = juhuasuan.endTime - System.currentTimeMillis();
                item.originalPriceString = "￥" + juhuasuan.originalPrice + "元";
                item.priceString = "￥" + juhuasuan.activityPrice + "元";
                item.pic = juhuasuan.picUrl;
                item.title = juhuasuan.name;

                list.add(item);
            }
        }
        // create the list adapter
        mListAdapter =  new JuHuaSuanListAdapter(this, list);

        // 填充数据
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Handler for request results and the intro page timer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_JU_LIST: {
                    // The list request's data must be an ArrayList of JuHuaSuan, or this cast
                    // throws ClassCastException.
                    ArrayList<JuHuaSuan> data = (ArrayList<JuHuaSuan>) msg.obj;
                    inflateJuList(data);

                    mProgressIndicator.setVisibility(View.GONE);
                    mEmptyContentIndicator.setVisibility(View.VISIBLE);
                    break;
                }
                case ACTION_NETWORK_ERROR: {
                    // Any exception from showDialog is caught and ignored, so the failure then
                    // ends without a dialog.
                    try {
                        showDialog(DIALOG_NETWORK_ERROR);
                    } catch (Exception e) {

                    }
                    break;
                }
                case ACTION_PROFILE_ICON: {
                    Image image = (Image) msg.obj;
                    // Caching under the id lets a later getThumbnail call for it return the icon
                    // instead of the placeholder; notifyDataSetChanged makes the list redraw its
                    // rows.
                    CachedThumbnails.cacheThumbnail(JuHuaSuanActivity.this,
                            image._id, image.icon);
                    mListAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    /**
     * Retrieve drawable for application icon, caching it if necessary.
     */
    public Drawable getThumbnail(long id, String iconUrl) {
        Drawable d;
        // Each miss starts a new icon request, so repeated calls for an id not yet cached each
        // send one.
        d = CachedThumbnails.lookupThumbnail(this, id);
        if (d == null) {
            addThumbnailRequest(id, iconUrl);
            d = CachedThumbnails.getWareSampleIcon_Large(this);
        }
        return d;
    }

    /**
     * request Thumbnail from the network.
     */
    private void addThumbnailRequest(long id, String iconUrl) {
        Request request = new Request(0, Constants.TYPE_ICON);
        // The id and the URL travel together in the request's data, in that order.
        request.setData(new Object[] {
                id, iconUrl
        });
        request.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data) {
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

    private static final int DIALOG_NETWORK_ERROR = 100;
    private static final int DIALOG_DELETE_CONFIRM = 200;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_NETWORK_ERROR: {
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.network_error_list_footer)
                        .setMessage(R.string.network_error_msg)
                        .setPositiveButton(R.string.retry,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Resends the stored request through getJuList; if it
                                        // fails again, its observer posts another error message.
                                        mService
                                                .getJuList(mCurrentRequest);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Cancel closes this whole screen instead of only the
                                        // dialog.
                                        finish();
                                    }
                                }).create();
                break;
            }
            // Confirming finishes the activity, and cancel only dismisses the dialog.
            case DIALOG_DELETE_CONFIRM: {
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_title)
                        .setMessage(R.string.delete_msg)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).create();
                break;
            }
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fresh: {

                howToBuy();
                break;
            }
        }

    }

    /**
     * how to buy
     */
    private void howToBuy() {
        Intent intent = new Intent();
        intent.setClass(this, JuHuaSuanMethodActivity.class);
        // Passes the back label, the title and the how-to-buy featured list id to
        // JuHuaSuanMethodActivity as extras.
        intent.putExtra("back", "聚划算");
        intent.putExtra("title", "如何团购");
        intent.putExtra("_id", Constants.FEATURED_LIST_HOW_TO_BUY);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent();
        intent.setClass(this, WareDetailActivity.class);
        intent.putExtra("back", "聚划算");
        intent.putExtra("title", "商品详情");
        // Passes the Ware at the clicked position to the detail screen, inside a Feed.
        Feed feed = new Feed();
        // position indexes the adapter directly, because no header views are added to mListView.
        feed.ware = mListAdapter.getItem(position);
        intent.putExtra("feed", feed);
        startActivity(intent);
    }
}
