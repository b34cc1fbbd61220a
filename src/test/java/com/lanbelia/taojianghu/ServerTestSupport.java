package com.lanbelia.taojianghu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.LoginResult;
import com.lanbelia.taojianghu.network.TaojianghuServiceAgent;
import com.lanbelia.taojianghu.stub.DeviceKeyStore;
import com.lanbelia.taojianghu.stub.StubServer;
import com.lanbelia.taojianghu.stub.StubState;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What every test needs of the stand-in server of stubs/ (the app's own server cannot be had).
 *
 * start() runs the stand-in in this JVM (once per class loader, on a free port), points the JVM's
 * proxy settings at it, so the addresses the app names stay as written, and puts its state back to
 * the seed of stubs/data/stub-seed.json (the accounts and their passwords are there).
 *
 * A test that must change the stand-in's state takes state(), the live StubState, and changes it
 * while holding its lock: {@code synchronized (state) { ... }}. Its public collections hold the
 * seed's records as JSONObjects with the seed's keys (times as "time", milliseconds) and its
 * follows and friends as pairs of user ids; the next reply is computed from what they then hold.
 */
public class ServerTestSupport {
	private static StubServer sServer;

	public static synchronized void start() {
		if (sServer == null) {
			sServer = StubServer.start();
		}
		sServer.reseed();
		// Each test is a fresh start of the app, as a new process would be on a device: the
		// screens' shared refresh flags and the login's bar info start cleared.
		PersonalPageListActivity.mFreshNeeded_new = false;
		PersonalPageListActivity.mFreshNeeded_message = false;
		PersonalPageListActivity.mFreshNeeded_friend = false;
		PersonalPageListActivity.MessageCount = 0;
		NewEventInfoActivity.mFreshNeeded = false;
		ShareActivity.mFreshNeeded = false;
		DarenListActivity.mFreshView = false;
		LoginActivity.mBarInfo = null;
		DeviceKeyStore.install();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
	}

	public static StubState state() {
		return sServer.getState();
	}

	/**
	 * Logs the app's own agent in, as LoginActivity does, and keeps the bar info that LoginActivity
	 * keeps for the screens (the caller's id).
	 */
	public static void login(Context context, String name, String password) {
		TaojianghuServiceAgent agent = TaojianghuServiceAgent.getInstance(context);
		try {
			LoginResult result = agent.loginToServer(name, password, "");
			if (!result.success) {
				throw new AssertionError("login of " + name + " refused: " + result.description);
			}
			LoginActivity.mBarInfo = agent.getBarInfo();
		} catch (SocketException e) {
			throw new AssertionError("stand-in unreachable", e);
		}
	}

	/**
	 * The feed of that id in the logged-in user's timeline, as the agent reads it; null if absent.
	 */
	public static Feed timelineFeed(Context context, long id) throws SocketException {
		for (Feed f : TaojianghuServiceAgent.getInstance(context).getFeedList()) {
			if (f._id == id) return f;
		}
		return null;
	}

	/**
	 * Taps the list's row at that position as a finger does, so the list's own checks of the row
	 * apply; the row must be on screen.
	 */
	public static void tapRow(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2F, y = row.getTop() + row.getHeight() / 2F;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Points the app at a port where nothing listens, as when the network is down; returns the
	 * stand-in's port, to be set back as http.proxyPort.
	 */
	public static String cutNetwork() throws IOException {
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		return port;
	}

	/**
	 * Idles the main looper until the condition holds; fails after about ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
