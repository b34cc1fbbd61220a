/*
 * Opens PersonInfoActivity for seeded users, as zhangsan, and checks the profile counts, the
 * credit picture, following, inviting and hidden profiles. open() builds a Feed carrying only the
 * person's id and name, from which the activity loads the rest, and waits until the profile block
 * is visible. Follow and invitation results are checked both on screen and in StubState, read
 * under its lock.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.stub.StubState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {
	private StubState mState;

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
		mState = ServerTestSupport.state();
	}

	@Test
	public void profileCountsCreditFollowAndUnfollow() {
		// lisi: a friend whom zhangsan follows; 1 fan, 2 follows, 2 friends, credit 120.
		PersonInfoActivity profile = open(1002, "lisi");
		assertEquals("粉丝 1", text(profile, R.id.person_info_fancy));
		assertEquals("关注 2", text(profile, R.id.person_info_focus));
		assertEquals("好友 2", text(profile, R.id.person_info_friend));
		ImageView credit = (ImageView) profile.findViewById(R.id.credit_indicator);
		// getCreatedFromResId names the drawable the credit image was made from; lisi's credit of
		// 120 gives s_red_4.
		assertEquals(R.drawable.s_red_4, shadowOf(credit.getDrawable()).getCreatedFromResId());
		// A friend shows the is_friend mark and no invite button.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.is_friend).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.invite).getVisibility());

		// Unfollow and follow each swap which of the two buttons is visible once the server
		// answers, so the wait keys on the swap before StubState is read.
		profile.findViewById(R.id.cancel_follow).performClick();
		ServerTestSupport.waitFor(() -> profile.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
		assertFalse(follows(1002));
		assertEquals(profile.getString(R.string.person_focus_her), text(profile, R.id.follow));
		profile.findViewById(R.id.follow).performClick();
		ServerTestSupport.waitFor(() -> profile.findViewById(R.id.cancel_follow).getVisibility() == View.VISIBLE);
		assertTrue(follows(1002));

		// The follows line opens FeaturedListActivity on the follow list, passing the count it
		// shows, 2.
		profile.findViewById(R.id.person_info_focus_line).performClick();
		Intent list = shadowOf(profile).getNextStartedActivity();
		assertEquals(FeaturedListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Constants.FEATURED_LIST_GUANZHU, list.getIntExtra("_id", -1));
		assertEquals(2, list.getIntExtra("count", -1));
	}

	@Test
	public void profileInvite() {
		// zhaoliu: followed by zhangsan, not his friend, open to invitations.
		PersonInfoActivity profile = open(1004, "zhaoliu");
		TextView invite = (TextView) profile.findViewById(R.id.invite);
		assertEquals(View.VISIBLE, invite.getVisibility());
		invite.performClick();
		// The invite button is disabled once the invitation is sent, and the wait keys on that.
		ServerTestSupport.waitFor(() -> !invite.isEnabled());
		assertEquals("已成功添加邀请", ShadowToast.getTextOfLatestToast());
		assertEquals("已发出邀请", invite.getText().toString());
		synchronized (mState) {
			assertTrue(mState.invitations.stream().anyMatch(i -> i.optLong("from") == 1001 && i.optLong("to") == 1004));
		}
	}

	@Test
	public void profilePrivateLinesAnswerHidden() {
		// wangwu hides his profile from all, xiaomei from all but her friends.
		for (long id : new long[] { 1003, 1005 }) {
			PersonInfoActivity profile = open(id, id == 1003 ? "wangwu" : "xiaomei");
			for (int line : new int[] { R.id.person_info_new_line, R.id.person_info_fancy_line }) {
				// Clearing toasts ensures that a toast from the previous tap cannot pass this
				// check.
				ShadowToast.reset();
				profile.findViewById(line).performClick();
				assertEquals(profile.getString(R.string.person_info_hidden), ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(profile).getNextStartedActivity());
			}
		}
	}

	private static PersonInfoActivity open(long id, String name) {
		Feed feed = new Feed();
		feed.person = new Person();
		feed.person._id = id;
		feed.person.name = name;
		PersonInfoActivity profile = Robolectric.buildActivity(PersonInfoActivity.class,
				new Intent().putExtra("feed", feed)).setup().get();
		ServerTestSupport.waitFor(() -> profile.findViewById(R.id.person_info).getVisibility() == View.VISIBLE);
		return profile;
	}

	private static String text(PersonInfoActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/**
	 * follows holds [follower, followed] pairs, and 1001 is zhangsan; Arrays.asList equals any
	 * list with the same elements in the same order.
	 */
	private boolean follows(long id) {
		synchronized (mState) {
			return mState.follows.contains(Arrays.asList(1001L, id));
		}
	}
}
