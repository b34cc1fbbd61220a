/*
 * A lazily created, single shared service. It sorts each kind of request into one of four
 * CacheQueues and runs one RequestEventHandler thread per queue. Requests in the same queue are
 * handled one at a time in arrival order, while the four queues proceed in parallel. Every
 * operation method only enqueues and returns at once; the worker later calls the agent and
 * notifies the Request's observers. The constructor obtains the agent and starts the workers
 * through init, and destroy stops them and clears the shared instance.
 */
package com.lanbelia.taojianghu.network;

import android.content.Context;

/**
 * 网络服务提供者，将请求放入对应的请求队列，由后台线程处理。
 */
public class TaojianghuService implements ITaojianghuService{
	public static int THREAD_LIST = 0;
	public static int THREAD_TRANSPORT = 1;
	public static int THREAD_THUMB = 2;
	public static int THREAD_OTHER = 3;
	
	/**
	 * Each entry becomes one worker in init, and popRequest uses that worker's id to pick its
	 * queue.
	 */
	private static int[] handlerIDs = new int[] {THREAD_LIST,
			THREAD_TRANSPORT, THREAD_THUMB, THREAD_OTHER};

	/**
	 * Set on first use and cleared by destroy.
	 */
	private static TaojianghuService instance = null;
	private TaojianghuServiceAgent agent = null;
	
	private CacheQueue requestQueueList = new CacheQueue();
	private CacheQueue requestQueueTrans = new CacheQueue();
	private CacheQueue requestQueueThumb = new CacheQueue();
	private CacheQueue requestQueueOther = new CacheQueue();
	
	protected Context mContext = null;
	/**
	 * Index i holds the worker started for handlerIDs[i].
	 */
	private RequestEventHandler[] requestHandler = new RequestEventHandler[handlerIDs.length];

	private TaojianghuService(Context context){
		agent = TaojianghuServiceAgent.getInstance(context);
		mContext = context;
		init();
	}

	/**
	 * Only the first call's context is used. Later calls return the existing instance and ignore
	 * their argument until destroy clears it.
	 */
	public static TaojianghuService getServiceInstance(Context context) {
		if (null == instance) {
			instance = new TaojianghuService(context);
		}
		return instance;
	}

	public TaojianghuServiceAgent getServiceAgent() {
		return agent;
	}
	
	@Override
	public void init() {
		// Prevents a second init from starting duplicate threads. After destroy the old handlers
		// remain, so init does not restart them; getServiceInstance builds a new service instead.
		if (requestHandler[0] == null) {
			// Each worker receives this service, from which it takes both the agent and its queue.
			for (int i = 0; i < handlerIDs.length; i++) {
				requestHandler[i] = new RequestEventHandler(this, handlerIDs[i]);
				requestHandler[i].start();
			}
		}
	}
	
	/**
	 * Any id other than the first three falls through to the Other queue, so both 3 and 7 read
	 * from requestQueueOther.
	 */
	public Object popRequest(int id) throws InterruptedException {
		return id ==  THREAD_LIST ? requestQueueList.popRequest(0) 
				: (id == THREAD_TRANSPORT ? requestQueueTrans.popRequest(0)
						: (id ==  THREAD_THUMB ? requestQueueThumb.popRequest(0) 
							: requestQueueOther.popRequest(0)));
	}
	
	
	/**
	 * 清空缩略图队列中暂未处理的请求
	 */
	public void clearPendingRequest(int id) {
		// Only the thumbnail queue can be cleared, and other ids do nothing. A request already
		// taken by the worker still runs.
		if (id == THREAD_THUMB) {
			if (!requestQueueThumb.isEmpty())
				requestQueueThumb.clearPendingRequest();
		}
	}

	@Override
	public void loginToServer(Request req) {
		// Login shares the transport queue with details and page fetches, so it waits behind any
		// of them already queued.
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void getFeedList(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getFeedDetail(Request req) {
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void getIcon(Request req) {
		// Icons and check-code images both use the thumb queue, which is the one
		// clearPendingRequest can empty.
		requestQueueThumb.pushRequest(req);
	}

	@Override
	public void destroy() {
		// Every entry is non-null here, because the constructor always runs init.
		for (int i = 0; i < handlerIDs.length; i++) {
			requestHandler[i].running = false;
			// The interrupt wakes a worker blocked in popRequest so it sees running is false. A
			// worker that is not waiting notices the flag after its current request.
			requestHandler[i].interrupt();
		}
		// The next getServiceInstance starts a new service with its own workers.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void finalize() {
		// Runs destroy if the object is ever reclaimed. Anything thrown by the superclass
		// finalizer is swallowed.
		destroy();
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	@Override
	public void addFeedComment(Request req) {
		// Writes and follow-related calls all go to the Other queue and run one at a time there.
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void dealInvitation(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void deleteComment(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void deleteFeed(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void getFeedComment(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getFriendFollows(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void getFriendFuns(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void getFriendPage(Request req) {
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void getFriendsList(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getSystemMessagePage(Request req) {
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void rePrintFeed(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void addMicroblog(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void cancelFollowSomeone(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void followSomeone(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void getBarInfo(Request req) {
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void getHomePage(Request req) {
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void getJuDetail(Request req) {
		requestQueueTrans.pushRequest(req);
	}

	@Override
	public void getJuList(Request req) {
		// The list-style fetches share the list queue, so a slow one delays the rest.
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getShareList(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getSomeoneFeedsList(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getStarList(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void getStarTypeList(Request req) {
		requestQueueList.pushRequest(req);
	}

	@Override
	public void inviteSomeone(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void joinJu(Request req) {
		requestQueueOther.pushRequest(req);
	}

	@Override
	public void getCheckcodeImage(Request req) {
		requestQueueThumb.pushRequest(req);
	}
	
}
