/*
 * Checks that PersonalActivity's tab badges show the invitation and unread-message counts from the
 * bar info, and that they update after the periodic poll. The server state is changed under its
 * lock, then the main looper is advanced 90 seconds so that a delayed poll runs.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanbelia.taojianghu.stub.StubState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

	@Test
	public void personalBadgesFollowTheBarInfoAfterThePollDelay() throws Exception {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
		PersonalActivity activity = Robolectric.setupActivity(PersonalActivity.class);
		TextView friend = badge(activity, "friend");
		TextView message = badge(activity, "message");
		// Right after login, zhangsan has one pending invitation and one unread message.
		assertEquals("1", friend.getText().toString());
		assertEquals("1", message.getText().toString());

		// The invitation is answered elsewhere and a second message arrives.
		StubState state = ServerTestSupport.state();
		synchronized (state) {
			state.invitations.clear();
			state.messages.add(new JSONObject().put("id", 900).put("to", 1001).put("from", 1002)
					.put("time", System.currentTimeMillis()).put("read", false));
		}
		// idleFor runs the main-looper tasks due within 90 seconds, including the next poll. The
		// poll's reply arrives asynchronously, hence the wait that follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		ServerTestSupport.waitFor(() -> "2".equals(message.getText().toString()));
		assertEquals(View.VISIBLE, message.getVisibility());
		// With no invitation left, the count is zero and the friend badge hides.
		assertEquals(View.GONE, friend.getVisibility());
	}

	/**
	 * The tab's indicator view, found through its TabSpec, holds the count badge tab_msg_count.
	 */
	private static TextView badge(PersonalActivity activity, String tag) {
		return (TextView) shadowOf(shadowOf(activity.getTabHost()).getSpecByTag(tag)).getIndicatorAsView()
				.findViewById(R.id.tab_msg_count);
	}
}
