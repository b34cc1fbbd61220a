/*
 * A blocking first-in, first-out queue of untyped items, with every method synchronized on the
 * instance. Producers append at the tail and wake one waiting thread. Consumers block in
 * popRequest until an item is present, then take it from the head.
 */
package com.lanbelia.taojianghu.network;

import java.util.LinkedList;

public class CacheQueue {
	private LinkedList<Object> queue = new LinkedList<Object>();

	public synchronized boolean isEmpty() {
		return queue.size() == 0;
	}

	public synchronized int countPending() {
		return queue.size();
	}

	/**
	 * 清空所有请求
	 */
	public synchronized void clearPendingRequest() {
		queue.clear();
	}
	public synchronized void pushRequest(Object req) {
		queue.addLast(req);
		// Each push adds exactly one item, so waking a single thread blocked in popRequest is
		// enough.
		notify();
	}

	/**
	 * 取出一条请求，队列为空时一直等待
	 * 
	 * @param timeOut
	 *            未使用
	 */
	public synchronized Object popRequest(long timeOut)
			throws InterruptedException {
		// A loop rather than an if rechecks the size after each wake-up, so a spurious wake-up
		// keeps the caller waiting. So does a clearPendingRequest that ran between the push and
		// the wake.
		while (queue.size() == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw e;
			}
		}
		return queue.removeFirst();
	}

	public synchronized Object peekFirstRequest() {
		return queue.size() > 0 ? queue.getFirst() : null;
	}
}
