package com.lanbelia.taojianghu.network;

import java.util.Observable;

/**
 * 一次网络请求。RequestEventHandler sets the status and then notifies the observers with the
 * result; the same object may be queued again to retry.
 */
public class Request extends Observable {
	private long mId;
	private int mType;
	private Object mData;
	private int mStatus;

	public Request(long id, int type) {
		mId = id;
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
		setChanged();
	}
}
