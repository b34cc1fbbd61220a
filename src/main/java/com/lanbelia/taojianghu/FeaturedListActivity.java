/*
 * Shows one of several lists, picked by the "_id" extra: paged lists of a person's follows,
 * friends or fans; invited users taken from a "friend_info" extra; or one person's feeds. Each
 * network load builds a Request, attaches an Observer and hands it to TaojianghuService. The
 * observer only posts a Message to mHandler, and the handler then builds or extends the adapter.
 * The fields page, mReachEnd, startList and mFooterView carry paging state between the scroll
 * listener, the request methods and inflatePersonList. Thumbnails come from CachedThumbnails, or a
 * placeholder is shown while the icon is fetched, and a failed request is kept in mCurrentRequest
 * for the error dialog.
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedContent;
import com.lanbelia.taojianghu.model.FeedMessage;
import com.lanbelia.taojianghu.model.FriendInfo;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.InviteMeUser;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FeaturedListActivity extends ListActivity implements AdapterView.OnItemClickListener 
{
    /**
     * Message.what codes: the request observers post these, and the handler in the constructor
     * switches on them.
     */
    private static final int 	ACTION_FRIEND_LIST = 1;
    private static final int 	ACTION_NETWORK_ERROR = 2;
    private static final int 	ACTION_PROFILE_ICON = 3;
    private static final int 	ACTION_SOMEONE_FEED = 4;
    /**
     * Dialog id passed to showDialog; onCreateDialog builds the matching dialog.
     */
    private static final int 	DIALOG_NETWORK_ERROR = 100;
    
	private Handler 			mHandler;
	private TaojianghuService	mService;
    private View            	mProgressIndicator;		
    private View            	mEmptyContentIndicator;
    private ListView        	mListView;
    private BaseAdapter     	mListAdapter;

	/**
	 * Last page number requested; it starts at 0 and each paged request adds 1 before sending, so
	 * the first request asks for page 1.
	 */
	private int					page;
    private int     			category_id;
    /**
     * Expected total of rows from the "count" extra; when it is positive, paging stops once the
     * adapter holds that many. It is 0 when the extra is absent and -1 when there are no extras,
     * and both mean no limit.
     */
    private int					count;
    /**
     * Person whose lists are loaded; when null, -1 is sent as the person id.
     */
    private Feed				mFeed;
    /**
     * Footer row shown while more pages may follow; it is added with the first non-empty page and
     * removed at the end.
     */
    private View				mFooterView;
    /**
     * Once true, the follows, friends and fans request methods return at once; nothing sets it
     * back to false.
     */
    private boolean				mReachEnd;
    /**
     * The first ACTION_FRIEND_LIST result builds a fresh adapter; every later result is appended
     * to it.
     */
    private boolean				startList = true;
	/** The request that failed last, stored by its observer; the error dialog's retry resends it. */
	private Request				mCurrentRequest;
    
	public FeaturedListActivity() {
		super();
		page = 0;
		mReachEnd = false;	
		
		// Built in the constructor, so the handler is bound to the looper of the thread that
		// creates the activity, and the list work below runs there rather than on the thread that
		// calls the observers.
		mHandler =  new Handler() {
    		public void handleMessage(Message msg) {
    	        switch (msg.what) 
    	        {	        		
            		case ACTION_FRIEND_LIST:	            			
            		{
            			ArrayList<Person> persons = (ArrayList<Person>)msg.obj;
            			if (startList) 
            			{
            				// The first page replaces the adapter; later pages from scrolling are
            				// appended.
            				FeaturedListActivity.this.inflatePersonList(persons, true);
            				startList = false;
            			} else {
            				FeaturedListActivity.this.inflatePersonList(persons, false);
            			}
            			FeaturedListActivity.this.mProgressIndicator.setVisibility(View.GONE);
                    	FeaturedListActivity.this.mEmptyContentIndicator.setVisibility(View.VISIBLE);
            		}
            			break;
            		
            		case ACTION_NETWORK_ERROR:
            		{
            			// Any exception thrown while showing the dialog is caught and dropped.
            			try
            			{
            				showDialog(DIALOG_NETWORK_ERROR); 
            			} catch( Exception e ) 
        	            {
        	            }
            		}
            		break;
            			
        			case ACTION_PROFILE_ICON:
        			{
        				Image image = (Image)msg.obj;        				
        				// The name-keyed getThumbnail path requests with an id of 0, so such icons
        				// are cached under image.url and id-keyed ones under their id.
        				if (image._id == 0 )           					
        					CachedThumbnails.cacheThumbnail(FeaturedListActivity.this, image.url,  image.icon);
        				else
        					CachedThumbnails.cacheThumbnail(FeaturedListActivity.this, image._id, image.icon);
        				
        				// Redrawing the rows lets them pick up the icon that was just cached
        				// instead of the placeholder.
        				FeaturedListActivity.this.mListAdapter.notifyDataSetChanged();
        			}
        				break;
                    
                    case ACTION_SOMEONE_FEED:
                    {
                        ArrayList<Feed> feeds = (ArrayList<Feed>)msg.obj;
                        FeaturedListActivity.this.inflateFeedList(feeds);
                        FeaturedListActivity.this.mProgressIndicator.setVisibility(View.GONE);
                        FeaturedListActivity.this.mEmptyContentIndicator.setVisibility(View.VISIBLE);
                    }
                        break;
                    
        			default:
        				break;
    	        }
    		}
    	};
	}
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.mService = TaojianghuService.getServiceInstance(this);
        
    	Bundle extras = getIntent().getExtras();
        // Without extras, the category is -1, so inflateList starts no load, the title and back
        // texts are empty, and no count limit applies.
        category_id  	 = extras != null?extras.getInt("_id"):-1;
        String title	 = extras != null?extras.getString("title"):"";
        String back		 = extras != null?extras.getString("back"):"";
        mFeed			 =  extras != null?(Feed)extras.getParcelable("feed"):null;
        count			 = extras != null?extras.getInt("count"):-1;        
        
        setContentView(R.layout.featured_list);
        
        TextView tv = (TextView)this.findViewById(R.id.title);
        tv.setText(title);
        
        TextView btnBack = (TextView)this.findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FeaturedListActivity.this.finish();
			}
        	
        });
        setupListViews();
    }
        
	@Override
	public void onResume() 
	{
		super.onResume();
		
    	if (mListAdapter != null) 
    		mListAdapter.notifyDataSetChanged();
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void setupListViews() 
    {
    	mProgressIndicator  = findViewById(R.id.fullscreen_loading_indicator);
        mEmptyContentIndicator =  findViewById(R.id.asset_list);
        mListView = getListView();
        
        mFooterView = LayoutInflater.from(this).inflate(R.layout.asset_list_footer, null);
        Button retryButton = (Button)mFooterView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
			}
		});
        
        // Set up the listview
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mListView.setOnItemClickListener(this);
        // Only the feeds category swaps in the list background.
        if( category_id == Constants.FEATURED_LIST_WEIBO ) {
        	View parent = this.findViewById(R.id.list_container);
        	parent.setBackgroundResource(R.drawable.list_bg);
        }
		inflateList();
    }
    
    // categories: 0 follows, 1 friends, 2 funs, 3 inviting users, 4 feeds
    private void inflateList() 
    {
		// The three person categories load the first page over the network, the invited-users
		// category is filled at once from the intent, and the feeds category loads a single
		// unpaged list.
		if (category_id == Constants.FEATURED_LIST_GUANZHU ) {
			addFollowsListRequest();
		} else if( category_id == Constants.FEATURED_LIST_FRIEND )  {
			addFriendsListRequest();
		} else if( category_id == Constants.FEATURED_LIST_FANCY )  {
			addFunsListRequest();
		} else if (category_id == Constants.FEATURED_LIST_ADD)
        {        	            
        	// Expects a "friend_info" extra; if its users array is null, an empty list is shown.
        	FriendInfo fInfo = (FriendInfo)getIntent().getParcelableExtra("friend_info");
        	InviteMeUser[] users = fInfo.users;        	
        	ArrayList<Feed> items = new ArrayList<Feed>();
        	
        	if( users != null )
	        {	        	
	        	for (int i = 0; i < users.length; i++)
	        	{	        		
	        		// Wraps each invited user as a Feed whose person holds the user's fields,
	        		// which is the shape PersonListAdapter displays.
	        		Feed feed = new Feed();	        		
	        		feed.person = new Person();
	        		feed.person.pic = users[i].pic;
	        		feed.person.weibo = users[i].weibo;
	        		feed.person._id = users[i]._user_id;
	        		feed.person.funcies = users[i].fancies;
	        		feed.person.name = users[i].name;	        		
	        		items.add(feed);
	        	}
	        }
        	
        	mListAdapter = new PersonListAdapter(this, items);
        	mListView.setAdapter(mListAdapter);
			mProgressIndicator.setVisibility(View.GONE);
        	mEmptyContentIndicator.setVisibility(View.VISIBLE);
        } else if( category_id == Constants.FEATURED_LIST_WEIBO ) {
        	addWeiboRequest();
        }
    }

    
    private void addFriendsListRequest()
    {
    	// No request is sent after an empty page or after reaching count.
    	if (mReachEnd)
    		return;
    	Request request = new Request(0, Constants.TYPE_FRIEND_LIST);
    	page++;
    	// Payload is {person id or -1, page}; because page was just incremented, successive calls
    	// ask for pages 1, 2, 3 and so on.
    	request.setData(new Object[]{mFeed == null ? -1:mFeed.person._id, page});
    	
    	// The observer touches no views; a non-error result is posted as ACTION_FRIEND_LIST with
    	// obj as the Person list.
    	request.addObserver(new Observer() 
        {			
			@Override
			public void update(Observable observable, Object obj) {
    	        if( request.getStatus() != Constants.STATUS_ERROR ) {
    	        	Message msg = Message.obtain(mHandler, ACTION_FRIEND_LIST, obj);
    	        	mHandler.sendMessage(msg);
            	} else {
            		// Stored before the message is posted, so the dialog's retry sees this
            		// request.
            		mCurrentRequest = request;
            		Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, obj);
            		mHandler.sendMessage(msg);
            	}
			}
        	
        });
        mService.getFriendsList(request);
    }
    
    /**
     * Same flow as addFriendsListRequest, but it uses the follows request type and service call.
     */
    private void addFollowsListRequest()
    {
    	if (mReachEnd)
    		return;
    	
    	page++;
    	Request request = new Request(0, Constants.TYPE_FRIEND_FOLLOWS);
    	request.setData(new Object[]{mFeed == null ? -1:mFeed.person._id, page});
    	
    	request.addObserver(new Observer() 
        {			
			@Override
			public void update(Observable observable, Object obj) {
    	        if( request.getStatus() != Constants.STATUS_ERROR ) {
    	        	Message msg = Message.obtain(mHandler, ACTION_FRIEND_LIST, obj);
    	        	mHandler.sendMessage(msg);
            	} else {
            		mCurrentRequest = request;
            		Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, obj);
            		mHandler.sendMessage(msg);
            	}
			}
        	
        });
        mService.getFriendFollows(request);
    }
    
    /**
     * Same flow as addFriendsListRequest, but it uses the fans request type and service call.
     */
    private void addFunsListRequest()
    {
    	if (mReachEnd)
    		return;
    	
    	page++;
    	Request request = new Request(0, Constants.TYPE_FRIEND_FUNS);
    	request.setData(new Object[]{mFeed == null ? -1:mFeed.person._id, page});
    	
    	request.addObserver(new Observer() 
        {			
			@Override
			public void update(Observable observable, Object obj) {
    	        if( request.getStatus() != Constants.STATUS_ERROR ) {
    	        	Message msg = Message.obtain(mHandler, ACTION_FRIEND_LIST, obj);
    	        	mHandler.sendMessage(msg);
            	} else {
            		mCurrentRequest = request;
            		Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, obj);
            		mHandler.sendMessage(msg);
            	}
			}
        	
        });
        mService.getFriendFuns(request);
    }
    
    /**
     * Not paged: it ignores mReachEnd and page, sends only the person id, and the result is posted
     * as ACTION_SOMEONE_FEED.
     */
    private void addWeiboRequest(){
        Request request = new Request(0, Constants.TYPE_SOMEONE_FEED_LIST);
        request.setData(new Object[]{
        		mFeed == null ? -1:mFeed.person._id
                });
        request.addObserver(new Observer()
        {
            @Override
            public void update(Observable observable, Object obj) {
                if( request.getStatus() != Constants.STATUS_ERROR ) {
                    Message msg = Message.obtain(mHandler, ACTION_SOMEONE_FEED, obj);
                    mHandler.sendMessage(msg);
                } else {
                    mCurrentRequest = request;
                    Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, obj);
                    mHandler.sendMessage(msg);
                }
            }
        });
        mService.getSomeoneFeedsList(request);     
    }
    
	/**
	 * Builds a new adapter on each call rather than appending, and removes the row dividers.
	 */
	private void inflateFeedList(ArrayList<Feed> feedList)
    {    	        
        mListView.setDivider(null);
        mListAdapter = new NewEventListAdapter(this, feedList);
        mListView.setAdapter( mListAdapter );
    }
    
    /**
     * Example: a 20-person first page adds the footer and scroll listener and sets a new adapter;
     * with count 25, a 5-person second page makes the adapter count 25, which is at least 25, so
     * mReachEnd is set and the footer is removed. An empty or null page also ends paging.
     */
    private void inflatePersonList(ArrayList<Person> personList, boolean startPage) 
    {
    	ArrayList<Feed> items = new ArrayList<Feed>();
    	
        if( personList != null )
        {
        	for( int i = 0; i < personList.size(); ++i )
	        {
        		Person person = personList.get(i);
        		// Null entries are skipped, and the person's weibo text becomes the row title.
        		if( person != null )
	        	{
        			Feed event = new Feed();
        			event._id = person._id;
        			event.person = person;
        			event.content = new FeedContent();
        			event.content.title = new FeedMessage();
        			event.content.title.content = person.weibo;
	        		items.add(event);
	        	}
	        }
        }
        
        // The footer is added here, before the adapter is set below, which older ListView versions
        // require for footers.
        if (startPage && personList != null && personList.size() > 0) 
        {
        	mListView.setOnScrollListener(scrollListener);
        	mListView.addFooterView(mFooterView, null, false);
        } else if( personList == null || personList.size() == 0 ) {
        	mReachEnd = true;
        	mListView.removeFooterView(mFooterView);
        } 
        
        if (!startPage) 
        {
        	// Appending assumes the first page already installed a PersonListAdapter.
        	PersonListAdapter adapter = (PersonListAdapter)mListAdapter; 
        	int size = items.size();
        	for (int i = 0; i < size; i++)
        	{
        		Feed feed = items.get(i);
        		adapter.add(feed);
        	}
        	adapter.notifyDataSetChanged();
        } else {    	
	        mListAdapter = new PersonListAdapter(this, items);
	        mListView.setAdapter( mListAdapter );
        }
        
        // Checked after the rows are added, so a page that reaches count ends paging right away.
        if( count > 0 && mListAdapter.getCount() >= count ) {
        	mReachEnd = true;
        	mListView.removeFooterView(mFooterView);
        }
    }
    
    /**
     * On a cache miss it starts an icon request with id 0 and returns a placeholder, the default
     * person icon or the ware sample; each call that misses sends a new request.
     */
    public Drawable getThumbnail(String name, String key, boolean person_info)
    {	
		Drawable icon = CachedThumbnails.lookupThumbnail(this, name);
		if( icon == null ) {
			addThumbnailRequest(0, key);
			if( person_info ) icon = CachedThumbnails.getDefaultIcon(this);
			else icon = CachedThumbnails.getWareSampleIcon(this);			
		}
		return icon;
    }
    
    /**
     * Same as the name-keyed version, but the cache lookup and the request use the numeric id.
     */
    public Drawable getThumbnail(long _id,  String key, boolean person_info )  
    {
    	Drawable icon = CachedThumbnails.lookupThumbnail(this, _id);
		if( icon == null ) {
			addThumbnailRequest(_id, key);
			if( person_info ) icon = CachedThumbnails.getDefaultIcon(this);
			else icon = CachedThumbnails.getWareSampleIcon(this);			
		}
		return icon;
    }
    
    private void addThumbnailRequest(long _id, String key )
    {
    	Request request = new Request(0, Constants.TYPE_ICON);
    	request.setData(new Object[]{_id, key});
    	
    	request.addObserver(new Observer() 
        {			
			@Override
			public void update(Observable observable, Object obj) {    			
				// A non-null result is taken as the fetched Image, whatever the status.
				if (obj != null) 
				{	        		
	        		Message msg = Message.obtain(mHandler, ACTION_PROFILE_ICON, obj);
	        		mHandler.sendMessage(msg);
	        	} else if (request.getStatus() == Constants.STATUS_ERROR ){
	        		// A failed list or detail request stays the one that the retry resends.
	        		if (mCurrentRequest == null || mCurrentRequest.getStatus() != Constants.STATUS_ERROR) {
	        			// A failed list request that is still in error keeps priority as the retry
	        			// target over a failed icon request.
	        			mCurrentRequest = request;
	        		}
	        		Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, obj);
	        		mHandler.sendMessage(msg);
	        	}
			}
		});
        mService.getIcon(request);  
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Footer rows were added as not selectable, so positions here map to adapter items.
		Feed feed = (Feed)mListAdapter.getItem(position);
		
		Intent intent = new Intent();
		intent.putExtra("feed", feed);
		// Feed rows open the event detail; every other category opens the person's profile.
		if( category_id == Constants.FEATURED_LIST_WEIBO ) 
			intent.setClass(this, NewEventInfoActivity.class);
		else		
			intent.setClass(this, PersonInfoActivity.class);
		startActivity(intent);
	}
	
    /**
     * Builds the error dialog for showDialog: Retry passes mCurrentRequest to getFriendsList, and
     * Cancel finishes the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
    	
    	switch( id )
    	{
        	case DIALOG_NETWORK_ERROR: 
        	{
    	        dialog = new AlertDialog.Builder(this)
    	                .setIcon(android.R.drawable.ic_dialog_alert)
    	                .setTitle(R.string.network_error_list_footer)
    	                .setMessage(R.string.network_error_msg)
    	                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() 
    	                {
    	                    public void onClick(DialogInterface dialog, int whichButton) {
    	        				FeaturedListActivity.this.mService.getFriendsList(mCurrentRequest);       	                    	
    	                    }
    	                })    	                
    	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	                {
    	                    public void onClick(DialogInterface dialog, int whichButton) {
    	        				FeaturedListActivity.this.finish();    	                    	
    	                    }
    	                })            	                
    	                .create();    	            
    	    	break;
    	    }
      }
      return dialog;
    }
    
    /**
     * Registered only after the first non-empty person page, so the invited-users and feeds lists
     * never page.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				int first = view.getFirstVisiblePosition();
				// This local count shadows the count field and holds the number of visible
				// children, which can include the footer.
				int count = view.getChildCount();
				
				// load the next page when the list is scrolled near its end
				if (first + count >= (mListAdapter.getCount() - 2)) {					
					if( category_id == Constants.FEATURED_LIST_GUANZHU ) {
						addFollowsListRequest();
					} else if( category_id == Constants.FEATURED_LIST_FRIEND ) {
						addFriendsListRequest();
					}  else if( category_id == Constants.FEATURED_LIST_FANCY ) {
						addFunsListRequest();
					}
				}
				break;
			}
		}
    };
}
