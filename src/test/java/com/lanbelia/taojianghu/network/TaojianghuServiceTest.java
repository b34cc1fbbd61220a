/*
 * Exercises TaojianghuService directly, queuing Request objects as the screens do and reading what
 * their observers receive, against the stub server reseeded before and after each test. The send
 * helper pairs the request's status with the observer's result and waits on the main looper for
 * it, so each test reads replies in order. Together the tests cover a login refused or accepted, a
 * refused comment deletion, a connection refused, and a service that is destroyed and then used
 * again.
 */
package com.lanbelia.taojianghu.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanbelia.taojianghu.Constants;
import com.lanbelia.taojianghu.R;
import com.lanbelia.taojianghu.ServerTestSupport;
import com.lanbelia.taojianghu.model.LoginResult;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaojianghuServiceTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ServerTestSupport.start();
	}

	@After
	public void tearDown() {
		// Starting again after each test puts back the proxy port that the network test points at
		// a closed port, and reseeds the state the deletion test changes.
		ServerTestSupport.start();
	}

	@Test
	public void loginAnswersEachServerReply() {
		Object[] reply = send(Constants.TYPE_LOGIN, new String[] { "nobody", "x", "" }, TaojianghuService::loginToServer);
		LoginResult result = (LoginResult) reply[1];
		assertEquals(Constants.STATUS_FAIL, reply[0]);
		// An unknown name counts neither as a success nor as a wrong password, and carries the
		// account-not-found text.
		assertFalse(result.success || result.badPassword);
		assertEquals(mContext.getString(R.string.account_not_exist), result.description);

		reply = send(Constants.TYPE_LOGIN, new String[] { "zhangsan", "wrong", "" }, TaojianghuService::loginToServer);
		result = (LoginResult) reply[1];
		assertEquals(Constants.STATUS_FAIL, reply[0]);
		assertTrue(result.badPassword);
		assertEquals(mContext.getString(R.string.wrong_password), result.description);

		reply = send(Constants.TYPE_LOGIN, new String[] { "zhangsan", "123456", "" }, TaojianghuService::loginToServer);
		assertEquals(Constants.STATUS_SUCCESS, reply[0]);
		assertTrue(((LoginResult) reply[1]).success);
	}

	@Test
	public void deleteCommentRefusesSomeoneElses() {
		ServerTestSupport.login(mContext, "zhangsan", "123456");
		// Comment 102 on feed 1 is wangwu's, 101 is zhangsan's own.
		Object[] reply = send(Constants.TYPE_DELETE_COMMNET, new Object[] { 1L, 1L, 102L, 12005723L },
				TaojianghuService::deleteComment);
		// The request itself succeeds; the false result is the server refusing to delete another
		// user's comment.
		assertEquals(Constants.STATUS_SUCCESS, reply[0]);
		assertEquals(false, reply[1]);
		reply = send(Constants.TYPE_DELETE_COMMNET, new Object[] { 1L, 1L, 101L, 12005723L },
				TaojianghuService::deleteComment);
		assertEquals(true, reply[1]);
	}

	@Test
	public void unreachableServerGivesNetworkError() throws Exception {
		// The proxy now points at a port freed by closing a socket, so the connection is refused.
		ServerTestSupport.cutNetwork();
		Object[] reply = send(Constants.TYPE_FEED_LIST, null, TaojianghuService::getFeedList);
		// A refused connection gives STATUS_ERROR with no data, unlike a server's refusal, which
		// gives STATUS_FAIL with a result.
		assertEquals(Constants.STATUS_ERROR, reply[0]);
		assertNull(reply[1]);
	}

	@Test
	public void aDestroyedServiceIsStartedAgainByTheNextCall() throws Exception {
		String[] login = { "zhangsan", "123456", "" };
		assertEquals(Constants.STATUS_SUCCESS, send(Constants.TYPE_LOGIN, login, TaojianghuService::loginToServer)[0]);
		// destroy ends this instance's workers; the next getServiceInstance call in send must give
		// a service that works again.
		TaojianghuService.getServiceInstance(mContext).destroy();
		// Its workers, waiting for requests, end.
		Thread.sleep(200);
		assertEquals(Constants.STATUS_SUCCESS, send(Constants.TYPE_LOGIN, login, TaojianghuService::loginToServer)[0]);
	}

	/** Queues a request as the screens do; returns the status and what the observers received. */
	private Object[] send(int type, Object data, BiConsumer<TaojianghuService, Request> queue) {
		final Request request = new Request(0, type);
		request.setData(data);
		final AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
		// The observer reads the request's status at the moment the result is delivered, as the
		// screens do.
		request.addObserver((observable, result) -> reply.set(new Object[] { request.getStatus(), result }));
		// The method reference picks which of the service's queuing methods carries the request.
		queue.accept(TaojianghuService.getServiceInstance(mContext), request);
		// Returns once the observer has fired; after about ten seconds without it, waitFor fails
		// the test.
		ServerTestSupport.waitFor(() -> reply.get() != null);
		return reply.get();
	}
}
