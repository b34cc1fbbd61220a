/*
 * Shows one group-buy ware from the Feed passed as the "feed" extra. onCreate fills the header
 * from feed.ware, starts a countdown, asks for the thumbnail and requests the full detail. The buy
 * button sends a join request. Each Request observer forwards its result to mHandler, which
 * updates views on the UI thread. A failed request is kept in mCurrentRequest, and the error
 * dialog's retry sends it again.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.JuHuaSuanDetail;
import com.lanbelia.taojianghu.model.Ware;
import com.lanbelia.taojianghu.model.WareDetail;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import java.util.Observable;
import java.util.Observer;

public class WareDetailActivity extends Activity implements OnClickListener {
    /**
     * Message codes handled by mHandler; DIALOG_NETWORK_ERROR is the showDialog id.
     */
    private static final int ACTION_JU_DETAIL = 1;
    private static final int ACTION_NETWORK_ERROR = 2;
    private static final int ACTION_PROFILE_ICON = 3;
    private static final int ACTION_JOIN_JU = 4;
    private static final int DIALOG_NETWORK_ERROR = 100;
    /**
     * Read from extras in onCreate. setupHeader and every request read mFeed.ware, so the "feed"
     * extra must be present.
     */
    private Feed mFeed;
    /**
     * Filled once by setupHeader and then used by inflateList and the handler.
     */
    private ViewHolder mContentHolder;

    private View mProgressIndicator;
    /**
     * The content container view, hidden while loading; inflateList casts it to TextView to show
     * the detail text.
     */
    private View mEmptyContentIndicator;
    private TaojianghuService mService;
    /** The request that failed last, stored by its observer; the error dialog's retry resends it. */
    private Request mCurrentRequest;
    /** The countdown of setupHeader, stopped when the screen goes. */
    private JuHuaSuanListAdapter.LanbeliaCounter mCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mService = TaojianghuService.getServiceInstance(this);

        setContentView(R.layout.ware_detail);
        Bundle extras = getIntent().getExtras();
        // Title and back fall back to empty text only when there are no extras at all.
        String title = extras != null ? extras.getString("title") : "";
        String back = extras != null ? extras.getString("back") : "";
        mFeed = extras != null ? (Feed) extras.getParcelable("feed") : null;
        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(title);

        TextView tv_back = (TextView) findViewById(R.id.back);
        tv_back.setText(back);
        tv_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown started in setupHeader is stopped so it stops updating views of a closed
        // screen.
        mCounter.cancel();
    }

    private void setupViews() {
        mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);

        mEmptyContentIndicator = findViewById(R.id.content_container);
        // The loading indicator stays up until the ACTION_JU_DETAIL message swaps it for the
        // content.
        mProgressIndicator.setVisibility(View.VISIBLE);
        mEmptyContentIndicator.setVisibility(View.GONE);

        // The header shows the feed's price and title at once, while the detail is still loading.
        setupHeader();

        // add request
        addJuDetailRequest();
    }

    private void setupHeader() {
        ViewHolder holder = new ViewHolder();
        holder.thumbnail = (ImageView) findViewById(R.id.thumbnail);
        holder.original_price = (TextView) findViewById(R.id.original_price);
        holder.current_price = (TextView) findViewById(R.id.current_price);
        holder.remaining_count = (TextView) findViewById(R.id.remaining_count);
        holder.tilte = (TextView) findViewById(R.id.ware_title);
        holder.dazhezhong = (ImageView) findViewById(R.id.dazhezhong);
        holder.sold = (ImageView) findViewById(R.id.sold);
        holder.attend = (Button) findViewById(R.id.ware_buy_now);
        holder.attend.setOnClickListener(this);
        holder.buyed = findViewById(R.id.buyed_container);

        Ware item = mFeed.ware;
        holder.original_price.setText(item.originalPriceString);
        holder.current_price.setText(item.priceString);
        holder.tilte.setText(item.title);

        mContentHolder = holder;

        TextView day1 = (TextView) findViewById(R.id.day1);
        TextView day2 = (TextView) findViewById(R.id.day2);
        TextView hour1 = (TextView) findViewById(R.id.hour1);
        TextView hour2 = (TextView) findViewById(R.id.hour2);
        TextView minute1 = (TextView) findViewById(R.id.minute1);
        TextView minute2 = (TextView) findViewById(R.id.minute2);
        TextView second1 = (TextView) findViewById(R.id.second1);
        TextView second2 = (TextView) findViewById(R.id.second2);
        // Countdown built from item.remainingTime and 1000, writing to two digit views each for
        // days, hours, minutes and seconds; kept in mCounter so onDestroy can cancel it.
        mCounter = new JuHuaSuanListAdapter.LanbeliaCounter(item.remainingTime, 1000, day1,
                day2, hour1, hour2, minute1, minute2, second1, second2);
        mCounter.start();

        // Shows the cached icon or the large sample icon; on a miss the real one arrives later as
        // ACTION_PROFILE_ICON.
        mContentHolder.thumbnail.setImageDrawable(getThumbnail(mFeed.ware._id, mFeed.ware.pic));
    }

    private void inflateList(WareDetail item) {
        // set the status
        if (item.status == 0) {
            mContentHolder.sold.setVisibility(View.GONE);
            mContentHolder.dazhezhong.setVisibility(View.VISIBLE);
        } else {
            mContentHolder.sold.setVisibility(View.VISIBLE);
            mContentHolder.dazhezhong.setVisibility(View.GONE);
        }

        // set the buy/attend part
        if (item.buyed == 0) {
            mContentHolder.attend.setVisibility(View.VISIBLE);
            mContentHolder.buyed.setVisibility(View.GONE);
        } else {
            mContentHolder.attend.setVisibility(View.GONE);
            mContentHolder.buyed.setVisibility(View.VISIBLE);
        }

        // set the detail content
        ((TextView) mEmptyContentIndicator).setText(item.content);

        // The label uses item.count, which inflateJuDetail takes from countJoinNum.
        mContentHolder.remaining_count.setText("商品总件数：" + item.count);
    }

    private void addJuDetailRequest() {
        final Request request = new Request(0, Constants.TYPE_JU_DETAIL);
        // Request data is {ware id}.
        request.setData(new Object[] { mFeed.ware._id });
        request.addObserver(new Observer() {
            public void update(Observable observable, Object data) {
                // Only STATUS_ERROR raises the error dialog. Any other null result leaves the
                // progress indicator showing.
                if (data != null) {
                    Message message = Message.obtain(mHandler, ACTION_JU_DETAIL, data);
                    mHandler.sendMessage(message);
                } else {
                    if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message message = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
        mService.getJuDetail(request);
    }

    /**
     * 参加聚划算；the result arrives as ACTION_JOIN_JU with a Boolean.
     */
    private void addJoinJuRequest() {
        final Request request = new Request(0, Constants.TYPE_JOIN_JU);
        request.setData(new Object[] { mFeed.ware._id });
        request.addObserver(new Observer() {
            public void update(Observable observable, Object data) {
                // Every update sends a message. STATUS_ERROR sends ACTION_NETWORK_ERROR and stores
                // the request for retry; any other status sends ACTION_JOIN_JU with the data as
                // received.
                int action = request.getStatus() == Constants.STATUS_ERROR ? ACTION_NETWORK_ERROR : ACTION_JOIN_JU;
                if (action == ACTION_NETWORK_ERROR) {
                    mCurrentRequest = request;
                }
                mHandler.sendMessage(Message.obtain(mHandler, action, data));
            }
        });
        mService.joinJu(request);
    }

    private void inflateJuDetail(JuHuaSuanDetail detail) {
        WareDetail item = new WareDetail();
        item._id = detail._id;
        // The time left from now to the end of the sale, in milliseconds.
        item.remainingTime = detail.endTime - System.currentTimeMillis();
        // For example, an originalPrice of 99 gives "￥99元".
        item.originalPriceString = "￥" + detail.originalPrice + "元";
        item.priceString = "￥" + detail.activityPrice + "元";
        item.pic = detail.picUrl;
        // Falls back to the feed's title when the detail has no name.
        item.title = detail.name == null ? mFeed.ware.title : detail.name;
        item.buyed = detail.hasJoin;
        item.status = detail.hasSell;
        item.content = detail.content;
        item.count = detail.countJoinNum;

        inflateList(item);
    }

    /**
     * Get the thumbnail if it exists. If not, we will return the default icon and request
     * the icon from the server.
     * 
     * @param id
     * @param pic
     */
    public Drawable getThumbnail(final long id, String pic) {
        // Looks up by ware id, the same key the handler uses when it caches a downloaded icon.
        Drawable icon = CachedThumbnails.lookupThumbnail(this, id);
        if (icon == null) {
            addThumbnailRequest(id, pic);
            icon = CachedThumbnails.getWareSampleIcon_Large(this);
        }
        return icon;
    }

    private void addThumbnailRequest(final long id, final String pic) {
        final Request request = new Request(0, Constants.TYPE_ICON);
        request.setData(new Object[] { id, pic });
        request.addObserver(new Observer() {
            public void update(Observable observable, Object data) {
                if (data != null) {
                    Message message = Message.obtain(mHandler, ACTION_PROFILE_ICON, data);
                    mHandler.sendMessage(message);
                } else {
                    if (request.getStatus() == Constants.STATUS_ERROR) {
                        // A failed list or detail request stays the one that the retry resends.
                        if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
                            mCurrentRequest = request;
                        }
                        Message message = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
        mService.getIcon(request);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_NETWORK_ERROR: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.network_error_list_footer)
                        .setMessage(R.string.network_error_msg)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Retry
                                mService.getJuDetail(mCurrentRequest);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                dialog = builder.create();
            }
                break;
        }
        return dialog;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ACTION_JU_DETAIL:
                    // Fills the detail views, then swaps the loading indicator for the content.
                    JuHuaSuanDetail data = (JuHuaSuanDetail) message.obj;
                    inflateJuDetail(data);
                    mProgressIndicator.setVisibility(View.GONE);
                    mEmptyContentIndicator.setVisibility(View.VISIBLE);
                    break;
                case ACTION_PROFILE_ICON:
                    Image image = (Image) message.obj;
                    // Caches the icon under its id, so a later getThumbnail for this ware hits the
                    // cache.
                    CachedThumbnails.cacheThumbnail(WareDetailActivity.this, image._id, image.icon);
                    mContentHolder.thumbnail.setImageDrawable(image.icon);
                    break;

                case ACTION_JOIN_JU:
                    // true hides the buy button and shows the buyed container; false leaves them
                    // as they are and shows a short toast.
                    if ((Boolean) message.obj) {
                        mContentHolder.attend.setVisibility(View.GONE);
                        mContentHolder.buyed.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(WareDetailActivity.this, "报名失败", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case ACTION_NETWORK_ERROR:
                    try {
                        // Exceptions from showDialog are caught and ignored, so a late error
                        // cannot crash the handler.
                        showDialog(DIALOG_NETWORK_ERROR);
                    } catch (Exception e) {

                    }
                    break;
            }
        }
    };

    public void onClick(View v) {
        // Only the buy button is registered with this listener, in setupHeader.
        if (v.getId() == R.id.ware_buy_now) {
            addJoinJuRequest();
        }
    }

    /**
     * Views of the header and status area, looked up once in setupHeader.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView original_price;
        TextView current_price;
        TextView remaining_count;
        TextView tilte;
        ImageView dazhezhong;
        ImageView sold;
        Button attend;
        View buyed;
    }
}
