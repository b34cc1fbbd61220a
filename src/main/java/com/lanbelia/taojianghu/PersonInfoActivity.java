/*
 * Shows one person's profile page, built from a Feed parcel passed in the intent extras. The
 * cached name, icon, status text and star mark are shown at once. The page details (counts, friend
 * and follow state, privacy and credit) come from mFeed.person.info or, when that is null, from a
 * home page request to TaojianghuService. Every request reports through an Observer that posts a
 * Message to mHandler, and only handleMessage changes the UI. Follow, unfollow and invite share
 * the mOperationOnGoing guard and a waiting dialog, and a failed request is kept in
 * mCurrentRequest for the retry button of the network dialog.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.BooleanResult;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FriendInfo;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * One click listener serves the buttons and the four count rows; onClick tells them apart by view
 * id.
 */
public class PersonInfoActivity extends Activity implements View.OnClickListener {

    /**
     * Id handed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_NETWORK_ERROR = 100;
    /**
     * Message.what codes that the request observers post to mHandler; the request result, or null
     * for ACTION_NETWORK_ERROR, rides in msg.obj.
     */
    private static final int ACTION_HOME_PAGE = 1;
    private static final int ACTION_NETWORK_ERROR = 2;
    private static final int ACTION_PROFILE_ICON = 3;
    private static final int ACTION_FOLLOW_SOMEONE = 4;
    private static final int ACTION_CANCEL_FOLLOW_SOMEONE = 5;
    private static final int ACTION_INVITE_SOMEONE = 6;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs the UI updates there whatever thread the observers are called on.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ACTION_HOME_PAGE:
                // The home page result is a FriendInfo that carries the full Person, which
                // inflatePageInfo moves into mFeed.
                FriendInfo info = (FriendInfo) msg.obj;
                inflatePageInfo(info);
                break;
            case ACTION_NETWORK_ERROR:
                // With managed dialogs the first showDialog builds the dialog through
                // onCreateDialog and later calls reuse it; any exception here is ignored and the
                // message is dropped.
                try {
                    showDialog(DIALOG_NETWORK_ERROR);
                } catch (Exception e) {
                }
                break;
            case ACTION_PROFILE_ICON:
                Image image = (Image) msg.obj;
                // An _id of -1 means the image has no numeric key, so its url keys the cache
                // instead.
                if (image._id != -1) {
                    CachedThumbnails.cacheThumbnail(PersonInfoActivity.this,
                            image._id, image.icon);
                } else {
                    CachedThumbnails.cacheThumbnail(PersonInfoActivity.this,
                            image.url, image.icon);
                }
                // Replaces the default icon that getThumbnail returned while the fetch ran.
                mProfileIcon.setImageDrawable(image.icon);
                mProfileIcon.invalidate();
                break;
            case ACTION_FOLLOW_SOMEONE:
                WaitingDialog.dismiss();
                BooleanResult result = (BooleanResult) msg.obj;
                if (result.success) {
                    // For a star (isStar 1) the list activity is flagged to refresh and told the
                    // new follow state for this person id.
                    if (mFeed.person.isStar == 1) {
                        DarenListActivity.mFreshView = true;
                        DarenListActivity.setFollowStatus(mFeed.person._id,
                                true);
                    }

                    // Following succeeded, so only the cancel button stays visible.
                    mFollowButton.setVisibility(View.GONE);
                    mCancelFollowButton.setVisibility(View.VISIBLE);

                } else {
                    Toast.makeText(PersonInfoActivity.this,
                            "对不起, 操作失败, 请稍后重试", Toast.LENGTH_SHORT).show();
                }
                break;
            case ACTION_CANCEL_FOLLOW_SOMEONE:
                WaitingDialog.dismiss();
                result = (BooleanResult) msg.obj;
                if (result.success) {

                    // Same star bookkeeping as for following, with the state set to false.
                    if (mFeed.person.isStar == 1) {
                        DarenListActivity.mFreshView = true;
                        DarenListActivity.setFollowStatus(mFeed.person._id,
                                false);
                    }

                    // sex == 1 selects the "focus her" wording; any other value gets the plain
                    // text. The person is mFeed.person: inflatePageInfo clears info.person.
                    if (mFeed.person.sex == 1)
                        mFollowButton.setText(R.string.person_focus_her);

                    else
                        mFollowButton.setText(R.string.person_focus);

                    // Unfollowing succeeded, so the follow button comes back in place of the
                    // cancel button.
                    mFollowButton.setVisibility(View.VISIBLE);
                    mCancelFollowButton.setVisibility(View.GONE);
                } else {
                    Toast.makeText(PersonInfoActivity.this,
                            "对不起, 操作失败, 请稍后重试", Toast.LENGTH_SHORT).show();
                }
                break;
            case ACTION_INVITE_SOMEONE:
                WaitingDialog.dismiss();
                // The invite result arrives boxed; msg.obj must be a Boolean for this unboxing to
                // work.
                boolean res = (Boolean) msg.obj;
                if (res) {
                    Toast.makeText(PersonInfoActivity.this, "已成功添加邀请",
                            Toast.LENGTH_SHORT).show();

                    // The button is disabled and greyed so the same person cannot be invited twice
                    // from this page.
                    mInviteButton.setEnabled(false);
                    mInviteButton.setText("已发出邀请");
                    mInviteButton.setBackgroundResource(R.drawable.button_grey);
                } else {
                    Toast.makeText(PersonInfoActivity.this,
                            "对不起, 操作失败, 请稍后重试", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Shared service instance that runs every request of this page.
     */
    private TaojianghuService mService;
    /**
     * Person shown on the page; inflatePageInfo replaces mFeed.person with the fetched one, and
     * the list screens receive this feed.
     */
    private Feed mFeed;
    private Button mFollowButton;
    private Button mInviteButton;
    private Button mCancelFollowButton;
    private Button mIsFriendButton;
    private View mEmptyContentIndicator;
    private View mProgressIndicator;
    private ImageView mCreditIndicator;
    private ImageView mProfileIcon;
    private TextView mNameTextView;
    private TextView mNewTextView;
    private TextView mMsgTextView;
    /**
     * The request that failed last, which its observer stores (an icon only over a request that
     * has not failed); the network dialog's retry button resubmits it through getHomePage.
     */
    private Request mCurrentRequest;
    /**
     * True only when a logged-in user's id equals the shown person's id; it hides the action
     * buttons and lets the owner see a privacy 1 page.
     */
    private boolean isSelf;

    /**
     * One guard for follow, unfollow and invite, so only one of them runs at a time; the request
     * observer clears it.
     */
    private boolean mOperationOnGoing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set before setContentView so the layout inflates with a full-screen theme and no title
        // bar.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mService = TaojianghuService.getServiceInstance(this);

        Bundle extras = getIntent().getExtras();

        // The activity cannot work without a feed that holds a person; otherwise it finishes
        // without a layout.
        mFeed = (Feed) (extras.getParcelable("feed"));

        if (mFeed != null && mFeed.person != null) {
            if (LoginActivity.mBarInfo != null) {
                // Stays false when nobody is logged in.
                isSelf = (LoginActivity.mBarInfo.userId == mFeed.person._id);
            }

            setContentView(R.layout.person_info_activity);

            if (mFeed.person.name != null) {
                TextView titleView = (TextView) findViewById(R.id.title);
                titleView.setText(mFeed.person.name);

            }

            TextView backView = (TextView) findViewById(R.id.back);

            // The caller may label the back text with the screen it came from; otherwise the
            // default back string is used.
            String backString = extras.getString("back");
            backView.setText(backString != null ? backString
                    : getString(R.string.back));

            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });

            setupViews();

        } else {
            // Finishing here leaves all view fields null, which is why onResume checks
            // mProfileIcon.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mProfileIcon is null when onCreate finished early, because setupViews never ran.
        if (null != mProfileIcon) {
            mProfileIcon.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up and wires every view before initViews and inflateList touch them, then fills the
     * page from cached details or asks the server for them.
     */
    private void setupViews() {

        mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
        mEmptyContentIndicator = findViewById(R.id.person_info);

        mProfileIcon = (ImageView) findViewById(R.id.thumbnail);
        mFollowButton = (Button) findViewById(R.id.follow);
        mCancelFollowButton = (Button) findViewById(R.id.cancel_follow);
        mInviteButton = (Button) findViewById(R.id.invite);
        mIsFriendButton = (Button) findViewById(R.id.is_friend);

        mFollowButton.setOnClickListener(this);
        mCancelFollowButton.setOnClickListener(this);
        mInviteButton.setOnClickListener(this);
        mIsFriendButton.setOnClickListener(this);

        mNameTextView = (TextView) findViewById(R.id.person_name);
        mMsgTextView = ((TextView) findViewById(R.id.person_msg_text));
        ((TextView) findViewById(R.id.person_msg_time)).setVisibility(View.GONE);

        findViewById(R.id.person_info_new_line).setOnClickListener(this);
        findViewById(R.id.person_info_fancy_line).setOnClickListener(this);
        findViewById(R.id.person_info_focus_line).setOnClickListener(this);
        findViewById(R.id.person_info_friend_line).setOnClickListener(this);

        mCreditIndicator = (ImageView) findViewById(R.id.credit_indicator);

        mNewTextView = ((TextView) findViewById(R.id.person_info_new));

        initViews(mFeed.person);

        // Details already held in the feed are shown at once with no network call; the progress
        // indicator stays until inflateList hides it.
        if (mFeed.person.info == null) {
            addHomePageRequest();
        } else {
            inflateList(mFeed.person.info);
        }
    }

    /**
     * Fills the parts that need only Person: icon, star mark, name, latest status text, and the
     * button row, which is hidden on one's own page.
     */
    private void initViews(Person person) {

        // The id -1 makes the cache lookup and any fetch go by the picture url.
        mProfileIcon.setImageDrawable(getThumbnail(-1, person.pic));
        mProfileIcon.invalidate();
        if (person.isStar == 1)
            findViewById(R.id.star_indicator).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.star_indicator).setVisibility(View.GONE);

        mNameTextView.setText(person.name);

        // Treats null, the literal text "null" and an empty string alike as no status, which hides
        // the whole status container.
        if (person.weibo != null && !person.weibo.equals("null")
                && person.weibo.length() > 0) {
            mMsgTextView.setText(person.weibo);
            // Status text may hold emotion symbols that EmotionUtils replaces inside the view.
            EmotionUtils.handleSymbols(this, mMsgTextView);
            findViewById(R.id.content_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.content_container).setVisibility(View.GONE);
        }

        mNewTextView.setText(R.string.person_info_new);

        if (isSelf) {
            findViewById(R.id.button_container).setVisibility(View.GONE);

        }
    }

    /**
     * False until inflateList runs, so the count rows answer with the hidden toast before the
     * details arrive and on a private page.
     */
    private boolean visible;

    /**
     * Applies the detail fields: invite and friend buttons, follow buttons, the three counts,
     * privacy locks and credit badge, then swaps the loading indicator for the content.
     */
    private void inflateList(FriendInfo info) {
        if (!isSelf && info != null) {

            // Not a friend: invite shows only when addFriendable is 1. A friend: invite hides and
            // the is-friend button shows; it has no action in onClick.
            if (info.isFriend == 0) {
                if (info.addFriendable == 1)
                    mInviteButton.setVisibility(View.VISIBLE);
                else
                    mInviteButton.setVisibility(View.GONE);
            } else {
                mInviteButton.setVisibility(View.GONE);
                mIsFriendButton.setVisibility(View.VISIBLE);
            }

            // isFollow 0 shows the follow button, worded for sex 1 or plainly; any other value
            // shows the cancel button.
            if (info.isFollow == 0) {
                if (mFeed.person.sex == 1)
                    mFollowButton.setText(R.string.person_focus_her);
                else
                    mFollowButton.setText(R.string.person_focus);
                mFollowButton.setVisibility(View.VISIBLE);
                mCancelFollowButton.setVisibility(View.GONE);
            } else {
                mFollowButton.setVisibility(View.GONE);
                mCancelFollowButton.setVisibility(View.VISIBLE);
            }
        }

        TextView fancyText = (TextView) findViewById(R.id.person_info_fancy);
        // Each count row reads label, space, number, e.g. the fancy label followed by " 12" for 12
        // fancies.
        fancyText.setText(new StringBuilder(getString(R.string.person_info_fancy))
                .append(" ").append(info.fancies).toString());

        TextView focusText = (TextView) findViewById(R.id.person_info_focus);
        focusText.setText(new StringBuilder(getString(R.string.person_info_focus))
                .append(" ").append(info.follows).toString());

        TextView friendText = (TextView) findViewById(R.id.person_info_friend);
        friendText.setText(new StringBuilder(
                getString(R.string.person_info_friend)).append(" ").append(
                info.friends).toString());

        // privacy 2 hides from everyone; privacy 1 hides from non-friends except oneself
        if (info.privacy == 2 || ((info.privacy == 1) && !isSelf && (info.isFriend == 0))) {
            visible = false;

            // A lock replaces the arrow on all four rows, matching the toast that onClick shows
            // for them.
            ImageView indicatorView = (ImageView) findViewById(R.id.line_1_indicator);
            indicatorView.setImageResource(R.drawable.hidden_lock);
            indicatorView = (ImageView) findViewById(R.id.line_2_indicator);
            indicatorView.setImageResource(R.drawable.hidden_lock);
            indicatorView = (ImageView) findViewById(R.id.line_3_indicator);
            indicatorView.setImageResource(R.drawable.hidden_lock);
            indicatorView = (ImageView) findViewById(R.id.line_4_indicator);
            indicatorView.setImageResource(R.drawable.hidden_lock);

        } else {
            visible = true;
        }

        // Any id above zero is applied; getCreditResource falls back to the zero drawable for
        // rates outside its bands.
        int resId = getCreditResource(info.credit);

        if (resId > 0) {
            mCreditIndicator.setImageResource(resId);
        }

        // Loading ends here whether the details came from the feed or from the server.
        mProgressIndicator.setVisibility(View.GONE);
        mEmptyContentIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server for the shown person's home page by id; the result reaches inflatePageInfo
     * through ACTION_HOME_PAGE.
     */
    private void addHomePageRequest() {

        Request request = new Request(0L, Constants.TYPE_HOME_PAGE);
        request.setData(new Object[] { mFeed.person._id });

        request.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {

                // A non-null result is always posted. A null result raises the network dialog only
                // with status STATUS_ERROR; any other status is dropped without feedback.
                if (data != null) {
                    Message msg = Message.obtain(mHandler, ACTION_HOME_PAGE,
                            data);
                    mHandler.sendMessage(msg);

                } else if (request.getStatus() == Constants.STATUS_ERROR) {

                    // Kept so the retry button of the network dialog can resend this request.
                    mCurrentRequest = request;
                    Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR,
                            data);
                    mHandler.sendMessage(msg);
                }

            }
        });

        // The observer is added before the request is submitted so no result can come back before
        // anyone is listening.
        mService.getHomePage(request);
    }

    /**
     * Follows the shown person unless another operation is running; a second tap while one runs
     * does nothing.
     */
    private void addFollowRequest() {

        if (mOperationOnGoing == false) {
            mOperationOnGoing = true;
            // The waiting dialog stays up until the observer or handleMessage dismisses it.
            WaitingDialog.show(this, R.string.zhixingzhong);

            Request request = new Request(0L, Constants.TYPE_FOLLOW_SOMEONE);
            request.setData(new Object[] { mFeed.person._id });

            request.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    if (data != null) {
                        Message msg = Message.obtain(mHandler,
                                ACTION_FOLLOW_SOMEONE, data);
                        mHandler.sendMessage(msg);

                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        // A failed follow becomes the request that the retry button resends.
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler,
                                ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);

                    }

                    // Cleared on every callback, success, error or neither, so the buttons work
                    // again even when no message is posted.
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
            });

            mService.followSomeone(request);
        }
    }

    /**
     * Unfollows the shown person, guarded and reported like addFollowRequest but through
     * ACTION_CANCEL_FOLLOW_SOMEONE.
     */
    private void addCancelFollowRequest() {
        if (mOperationOnGoing == false) {
            mOperationOnGoing = true;
            WaitingDialog.show(this, R.string.zhixingzhong);

            Request request = new Request(0L, Constants.TYPE_CANCEL_FOLLOW);
            request.setData(new Object[] { mFeed.person._id });

            request.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    if (data != null) {
                        Message msg = Message.obtain(mHandler,
                                ACTION_CANCEL_FOLLOW_SOMEONE, data);
                        mHandler.sendMessage(msg);

                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler,
                                ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);

                    }
                    // Frees the shared guard whatever the outcome, as in addFollowRequest.
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
            });

            mService.cancelFollowSomeone(request);
        }
    }

    /**
     * Sends a friend invite to the shown person, guarded like following; the Boolean result goes
     * to ACTION_INVITE_SOMEONE.
     */
    private void addInviteRequest() {
        if (mOperationOnGoing == false) {
            mOperationOnGoing = true;
            WaitingDialog.show(this, R.string.zhixingzhong);

            Request request = new Request(0L, Constants.TYPE_INVITE_SOMEONE);
            request.setData(new Object[] { mFeed.person._id });

            request.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    if (data != null) {
                        Message msg = Message.obtain(mHandler,
                                ACTION_INVITE_SOMEONE, data);
                        mHandler.sendMessage(msg);

                    } else if (request.getStatus() == Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                        Message msg = Message.obtain(mHandler,
                                ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);

                    }
                    // Frees the shared guard whatever the outcome, as in addFollowRequest.
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
            });

            mService.inviteSomeone(request);
        }
    }

    /**
     * Makes the fetched Person the page's person and hangs the details on it, so the feed handed
     * to the list screens carries the counts.
     */
    private void inflatePageInfo(FriendInfo info) {
        mFeed.person = info.person;
        // After this the person points to the info but the info no longer points back to the
        // person.
        info.person = null;
        mFeed.person.info = info;
        // update
        initViews(mFeed.person);
        // initViews runs again with the fresh Person; a cached icon is reused, otherwise another
        // fetch starts.
        inflateList(info);
    }

    /**
     * Returns the cached icon for id, or the default icon right away while a fetch for it starts;
     * ACTION_PROFILE_ICON later swaps in the fetched one.
     */
    public Drawable getThumbnail(long id, String url) {
        Drawable icon = CachedThumbnails.lookupThumbnail(this, id);
        if (icon == null) {
            addThumbnailRequest(id, url);
            return CachedThumbnails.getDefaultIcon(this);
        } else {
            return icon;
        }
    }

    /**
     * Fetches one icon by id and url and posts the Image to ACTION_PROFILE_ICON; a failure raises
     * the network dialog.
     */
    private void addThumbnailRequest(long id, String url) {
        Request request = new Request(0L, Constants.TYPE_ICON);
        request.setData(new Object[] { id, url });

        request.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {

                if (data != null) {

                    Message msg = Message.obtain(mHandler, ACTION_PROFILE_ICON,
                            data);
                    mHandler.sendMessage(msg);

                } else if (request.getStatus() == Constants.STATUS_ERROR) {
                    // A failed list or detail request stays the one that the retry resends.
                    if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
                        mCurrentRequest = request;
                    }
                    Message msg = Message.obtain(mHandler,
                            ACTION_NETWORK_ERROR, data);
                    mHandler.sendMessage(msg);

                }
            }
        });

        mService.getIcon(request);
    }

    /**
     * Only DIALOG_NETWORK_ERROR is built; any other id yields null, which showDialog does not
     * accept.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch (id) {
        case DIALOG_NETWORK_ERROR:
            dialog = new AlertDialog.Builder(PersonInfoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.network_error_list_footer)
                    .setMessage(R.string.network_error_msg)
                    .setPositiveButton(R.string.retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Retry resubmits the request kept in mCurrentRequest through
                                    // getHomePage, with its observer still attached.
                                    mService.getHomePage(mCurrentRequest);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Cancel leaves the page, since it cannot be shown without its
                                    // data.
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
     * Follow, cancel and invite always go through; the rows and the is-friend button give the
     * hidden toast while visible is false.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // For example, a tap on the fancy row of a privacy 2 page shows the toast and opens
        // nothing.
        if ((id != R.id.follow) && (id != R.id.cancel_follow)
                && (id != R.id.invite) && !visible) {

            Toast.makeText(this, R.string.person_info_hidden, Toast.LENGTH_LONG)
                    .show();
        } else {
            switch (id) {
            case R.id.person_info_new_line:
                // Each row opens the same list activity with a different list id, a title built
                // from the person's name, and the feed.
                Intent intent = new Intent();
                intent.setClass(this, FeaturedListActivity.class);
                intent.putExtra("back", mFeed.person.name);
                intent.putExtra("_id", Constants.FEATURED_LIST_WEIBO);
                intent.putExtra("title", mFeed.person.name + "的新鲜事");
                intent.putExtra("feed", mFeed);
                startActivity(intent);
                break;
            case R.id.person_info_friend_line:
                intent = new Intent();
                intent.setClass(this, FeaturedListActivity.class);
                intent.putExtra("back", mFeed.person.name);
                intent.putExtra("_id", Constants.FEATURED_LIST_FRIEND);
                intent.putExtra("title", mFeed.person.name + "的好友");
                intent.putExtra("feed", mFeed);
                // The count comes from mFeed.person.info, which exists here because visible only
                // turns true once inflateList has run on that info.
                intent.putExtra("count", mFeed.person.info.friends);
                startActivity(intent);
                break;
            case R.id.person_info_focus_line:
                intent = new Intent();
                intent.setClass(this, FeaturedListActivity.class);
                intent.putExtra("back", mFeed.person.name);
                intent.putExtra("_id", Constants.FEATURED_LIST_GUANZHU);
                intent.putExtra("title", mFeed.person.name + "的关注");
                intent.putExtra("count", mFeed.person.info.follows);
                intent.putExtra("feed", mFeed);
                startActivity(intent);
                break;
            case R.id.person_info_fancy_line:
                intent = new Intent();
                intent.setClass(this, FeaturedListActivity.class);
                intent.putExtra("back", mFeed.person.name);
                intent.putExtra("_id", Constants.FEATURED_LIST_FANCY);
                intent.putExtra("title", mFeed.person.name + "的粉丝");
                intent.putExtra("feed", mFeed);
                intent.putExtra("count", mFeed.person.info.fancies);
                startActivity(intent);
                break;
            // These three ids pass the visibility check, so they work on a private page too.
            case R.id.follow:
                addFollowRequest();
                break;
            case R.id.cancel_follow:
                addCancelFollowRequest();
                break;
            case R.id.invite:
                addInviteRequest();
                break;
            }
        }

    }

    /**
     * Maps a credit score to a badge drawable by closed bands: 4–10 is the first red badge, up to
     * the fourth crown at 5,000,001–10,000,000. For example, 120 falls in 91–150 and gives the
     * fourth red badge. Scores below 4, negative or above 10,000,000 keep the zero drawable.
     */
    private int getCreditResource(int rate) {
        int img = R.drawable.zero;

        if (rate >= 4 && rate <= 10) {
            img = R.drawable.s_red_1;
        } else if (rate >= 11 && rate <= 40) {
            img = R.drawable.s_red_2;
        } else if (rate >= 41 && rate <= 90) {
            img = R.drawable.s_red_3;
        } else if (rate >= 91 && rate <= 150) {
            img = R.drawable.s_red_4;
        } else if (rate >= 151 && rate <= 250) {
            img = R.drawable.s_red_5;
        } else if (rate >= 251 && rate <= 500) {
            img = R.drawable.s_blue_1;
        } else if (rate >= 501 && rate <= 1000) {
            img = R.drawable.s_blue_2;
        } else if (rate >= 1001 && rate <= 2000) {
            img = R.drawable.s_blue_3;
        } else if (rate >= 2001 && rate <= 5000) {
            img = R.drawable.s_blue_4;
        } else if (rate >= 5001 && rate <= 10000) {
            img = R.drawable.s_blue_5;
        } else if (rate >= 10001 && rate <= 20000) {
            img = R.drawable.s_cap_1;
        } else if (rate >= 20001 && rate <= 50000) {
            img = R.drawable.s_cap_2;
        } else if (rate >= 50001 && rate <= 100000) {
            img = R.drawable.s_cap_3;
        } else if (rate >= 100001 && rate <= 200000) {
            img = R.drawable.s_cap_4;
        } else if (rate >= 200001 && rate <= 500000) {
            img = R.drawable.s_cap_5;
        } else if (rate >= 500001 && rate <= 1000000) {
            img = R.drawable.s_crown_1;
        } else if (rate >= 1000001 && rate <= 2000000) {
            img = R.drawable.s_crown_2;
        } else if (rate >= 2000001 && rate <= 5000000) {
            img = R.drawable.s_crown_3;
        } else if (rate >= 5000001 && rate <= 10000000) {
            img = R.drawable.s_crown_4;
        }

        // Always returns a drawable id, at least the zero drawable.
        return img;

    }
}
