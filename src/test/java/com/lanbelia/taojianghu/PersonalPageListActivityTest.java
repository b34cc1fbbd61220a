/*
 * Checks the three PersonalActivity tabs, each a PersonalPageListActivity: the timeline ("new"),
 * friends ("friend") and messages ("message"). openTab builds the host, then the page from that
 * tab's content intent, and keeps the host in mHost so its badges can be read. Each test waits for
 * the list's adapter, set once the server answers, then checks rows, clicks and the server state.
 * Any change to StubState is made under its lock before the page asks for it.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.stub.StubState;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PersonalPageListActivityTest {
	private PersonalActivity mHost;

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
	}

	/**
	 * The host's part: PersonalActivity's tab of that tag, built as the tab's activity. The page
	 * never calls getParent(), but it sets the badges that the host's tabs hold.
	 */
	private PersonalPageListActivity openTab(String tag) {
		mHost = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// The tab's content intent carries the extras that decide which kind of page
		// PersonalPageListActivity shows.
		Intent intent = shadowOf(shadowOf(mHost.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(PersonalPageListActivity.class, intent).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void timelineListsRefreshesAndOpensFeedPersonAndPicture() throws Exception {
		PersonalPageListActivity activity = openTab("new");
		ListView list = activity.getListView();
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		// The header, then zhangsan's and his follows' six feeds, newest first: 5, 1, 2, 3, 6, 7.
		assertEquals(7, list.getAdapter().getCount());
		// Row 0 is the refresh header, so with the feed order 5, 1, 2… feed 1 sits at row 2.
		assertEquals(1, ((Feed) list.getAdapter().getItem(2))._id);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("lisi", text(row, R.id.name));
		assertEquals("30分钟前", text(row, R.id.time));
		assertEquals("评论7", text(row, R.id.comment));
		assertEquals("转载1", text(row, R.id.transfer));
		ImageView picture = (ImageView) row.findViewById(R.id.picture);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The picture is fetched from the stand-in and shown (framed) once the row is bound again.
		ServerTestSupport.waitFor(() -> CachedThumbnails.lookupThumbnail(activity, 1) != null);
		// Rebinding with the same row as convertView picks up the cached drawable, which the row
		// wraps in an InsetDrawable.
		row = list.getAdapter().getView(2, row, list);
		assertSame(CachedThumbnails.lookupThumbnail(activity, 1), ((InsetDrawable) picture.getDrawable()).getDrawable());

		// Tapping the picture opens ViewImageActivity on the full-size URL; tapping the avatar
		// opens the author's profile.
		picture.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://img.lanbelia.com/feed/1.jpg", intent.getStringExtra("url"));
		row.findViewById(R.id.thumbnail).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1002, ((Feed) intent.getParcelableExtra("feed")).person._id);

		StubState state = ServerTestSupport.state();
		synchronized (state) {
			// A new feed of zhangsan's with the current time, so after the refresh it is the
			// newest.
			state.feeds.add(new JSONObject().put("id", 90).put("user", 1001).put("text", "刷新一下")
					.put("time", System.currentTimeMillis()).put("from", "Android"));
		}
		// The refresh button in header row 0 reloads the list: 1 header + 7 feeds = 8 rows.
		list.getAdapter().getView(0, null, list).findViewById(R.id.refresh).performClick();
		ServerTestSupport.waitFor(() -> list.getAdapter().getCount() == 8);
		// Row 1, the first feed under the header, is now feed 90.
		shadowOf(list).performItemClick(1);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewEventInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(90, ((Feed) intent.getParcelableExtra("feed"))._id);
	}

	@Test
	public void friendsShowCountsAndInvitationsAreAcceptedOrDeclined() throws Exception {
		StubState state = ServerTestSupport.state();
		synchronized (state) {
			// A second invitation, from 1007, is added before the page opens, so two invitation
			// footers appear.
			state.invitations.add(new JSONObject().put("id", 502).put("from", 1007).put("to", 1001).put("key", "k502"));
		}
		PersonalPageListActivity activity = openTab("friend");
		ListView list = activity.getListView();
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		// Counts shown on the four category rows; the last, 2, is the number of pending
		// invitations.
		String[] counts = { "1", "3", "3", "2" };
		for (int i = 0; i < counts.length; i++) {
			assertEquals(counts[i], text(list.getAdapter().getView(i, null, list), R.id.friend_cat_count));
		}
		// One footer per invitation, in the order wangwu, then sunba.
		View wangwu = shadowOf(list).getFooterViews().get(0), sunba = shadowOf(list).getFooterViews().get(1);
		assertEquals("wangwu" + activity.getString(R.string.aply_for_add), text(wangwu, R.id.person_title));

		wangwu.findViewById(R.id.agree_add).performClick();
		ServerTestSupport.waitFor(() -> list.getFooterViewsCount() == 1);
		assertEquals("已接受好友邀请", ShadowToast.getTextOfLatestToast());
		sunba.findViewById(R.id.disagree_add).performClick();
		ServerTestSupport.waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals("已拒绝好友邀请", ShadowToast.getTextOfLatestToast());
		synchronized (state) {
			assertTrue(state.invitations.isEmpty());
			// An accepted invitation stores the friendship as [inviter, 1001]; a declined one
			// stores nothing.
			assertTrue(state.friends.contains(Arrays.asList(1003L, 1001L)));
			assertFalse(state.friends.contains(Arrays.asList(1007L, 1001L)));
		}
		// No invitation is left: the row hides and so does the host's badge.
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).getVisibility());
		// The page updates the host's friend badge, which hides once no invitation is left.
		View badge = shadowOf(shadowOf(mHost.getTabHost()).getSpecByTag("friend")).getIndicatorAsView();
		assertEquals(View.GONE, badge.findViewById(R.id.tab_msg_count).getVisibility());
	}

	@Test
	public void messagesListedAndOneWithAFeedOpensIt() throws Exception {
		// Recreated, as after a rotation, the page is still the messages page.
		PersonalPageListActivity activity = Robolectric.buildActivity(PersonalPageListActivity.class,
				openTab("message").getIntent()).setup().recreate().get();
		ListView list = activity.getListView();
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		// zhangsan has two messages; only the first is tied to a feed.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("李四 评论了你的微博 刚买了一台新相机", text(row, R.id.msg_title));
		assertEquals("1小时前", text(row, R.id.msg_time));
		// right_indicator marks a row tied to a feed; only such a row opens the detail when
		// clicked.
		assertEquals(View.VISIBLE, row.findViewById(R.id.right_indicator).getVisibility());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("小美 关注了你", text(row, R.id.msg_title));
		assertEquals(View.GONE, row.findViewById(R.id.right_indicator).getVisibility());

		shadowOf(list).performItemClick(1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewEventInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The message extra makes the detail load the feed itself rather than take it from the
		// intent.
		assertTrue(intent.getBooleanExtra("message", false));
		// Until the detail has come, here never, the comment and repost tabs wait for it.
		String port = ServerTestSupport.cutNetwork();
		NewEventInfoActivity waiting = Robolectric.buildActivity(NewEventInfoActivity.class, intent).setup().get();
		// When the detail cannot load, an alert dialog appears; the wait keys on that.
		ServerTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		waiting.findViewById(R.id.tab_comment).performClick();
		waiting.findViewById(R.id.tab_mail).performClick();
		// Neither tab starts the editor while the feed is missing.
		assertNull(shadowOf(waiting).getNextStartedActivity());
		System.setProperty("http.proxyPort", port);
		// With the port restored, a fresh detail loads the feed on its own, and the owner zhangsan
		// and the feed's text appear.
		NewEventInfoActivity info = Robolectric.buildActivity(NewEventInfoActivity.class, intent).setup().get();
		ServerTestSupport.waitFor(() -> text(info.getWindow().getDecorView(), R.id.person_name).equals("zhangsan"));
		ListView comments = (ListView) info.findViewById(android.R.id.list);
		View header = shadowOf(comments).getHeaderViews().get(0);
		assertTrue(text(header, R.id.description).startsWith("刚买了一台新相机"));
		assertEquals(View.VISIBLE, header.findViewById(R.id.description).getVisibility());
	}
}
