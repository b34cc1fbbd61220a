/*
 * Exercises FeaturedListActivity against the stub server, logged in as zhangsan: a person's
 * follows, friends and fans lists, the invitation list built from the friend page, and a person's
 * feed list. Each person list is opened through open(), which passes the list constant, a Feed
 * holding only the person's id and a count, then waits for the adapter. Rows are read through
 * name(), which binds a fresh row view each call. The fans case adds users to the shared StubState
 * under its lock, pages up to the count, and gets past a failed page through the alert dialog's
 * retry.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.network.TaojianghuServiceAgent;
import com.lanbelia.taojianghu.stub.StubState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeaturedListActivityTest {

	/**
	 * Both tests start the stub server and log in as zhangsan, so every list is fetched from that
	 * server for that session.
	 */
	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
	}

	@Test
	public void listsFollowsFriendsAndFansInPagesUpToTheCount() throws Exception {
		// Person 1001 follows three people, and the rows come in the server's order, lisi first.
		FeaturedListActivity follows = open(Constants.FEATURED_LIST_GUANZHU, 1001, 3);
		assertEquals("lisi", name(follows, 0));
		assertEquals("zhaoliu", name(follows, 1));
		assertEquals("xiaomei", name(follows, 2));
		shadowOf(follows.getListView()).performItemClick(1);
		Intent person = shadowOf(follows).getNextStartedActivity();
		assertEquals(PersonInfoActivity.class.getName(), person.getComponent().getClassName());
		// Row 1 is zhaoliu, and the started intent carries a Feed whose person is that row's, id
		// 1004.
		assertEquals(1004, ((Feed) person.getParcelableExtra("feed")).person._id);
		// A tap on a row's picture opens that person as well.
		ListView rows = follows.getListView();
		// getView with a null convertView binds a new row for position 2, xiaomei, so the click
		// goes to the listener the adapter set on the picture, and it opens person 1005.
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.thumbnail).performClick();
		assertEquals(1005, ((Feed) shadowOf(follows).getNextStartedActivity().getParcelableExtra("feed")).person._id);
		// With a count of 1 the friends list holds exactly one row.
		FeaturedListActivity friends = open(Constants.FEATURED_LIST_FRIEND, 1001, 1);
		assertEquals(1, friends.getListView().getCount());
		assertEquals("lisi", name(friends, 0));

		// 22 more fans make 25: a page of 20, then the last 5 end the paging at the count.
		StubState state = ServerTestSupport.state();
		// The writes are made while holding the state's lock, so other code that locks the state
		// sees either none or all of these users and follows.
		synchronized (state) {
			for (long id = 2001; id <= 2022; id++) {
				state.users.put(id, new JSONObject().put("id", id).put("name", "fan" + id).put("nick", "粉" + id)
						.put("sex", 0).put("isStar", 0).put("weibo", "").put("pic", "http://img.lanbelia.com/avatar/1001.png"));
				// A follows pair is (follower, followed), so (id, 1001) makes each new user a fan
				// of 1001.
				state.follows.add(Arrays.asList(id, 1001L));
			}
		}
		// The count of 25 tells the screen where the paging ends.
		FeaturedListActivity fans = open(Constants.FEATURED_LIST_FANCY, 1001, 25);
		ListView list = fans.getListView();
		// The first page has 20 rows, and the loading footer is one more list item, which makes
		// 21.
		assertEquals(20 + 1, list.getCount());
		// Selecting the last data row and running the main looper brings the list to its end
		// before the scroll listener hears that scrolling stopped.
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		// A tap on the loading footer opens nothing.
		ServerTestSupport.tapRow(list, 20);
		assertNull(shadowOf(fans).getNextStartedActivity());
		// The next page fails, and so do the pictures of rows bound after it: the retry asks for
		// the page again.
		String port = ServerTestSupport.cutNetwork();
		// Firing the idle scroll state by hand asks for the next page, which fails and raises the
		// alert dialog.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ServerTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Binding all 20 rows again starts their picture loads while the network is down; the
		// sleep and the looper idle let those failures come in before the retry.
		for (int i = 0; i < 20; i++) {
			list.getAdapter().getView(i, null, list);
		}
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.setProperty("http.proxyPort", port);
		// The positive button is the retry, sent after the port is back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerTestSupport.waitFor(() -> list.getCount() == 25);
		// Once all 25 rows are in, the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("fan2022", name(fans, 24));
	}

	@Test
	public void listsInvitationsAndFeeds() throws Exception {
		// The rows come from the friend_info extra, fetched here through the service agent, so the
		// list is full once setup returns and no wait is needed.
		Intent intent = new Intent().putExtra("_id", Constants.FEATURED_LIST_ADD).putExtra("title", "好友申请")
				.putExtra("friend_info", TaojianghuServiceAgent.getInstance(RuntimeEnvironment.getApplication()).getFriendPage());
		FeaturedListActivity invitations = Robolectric.buildActivity(FeaturedListActivity.class, intent).setup().get();
		assertEquals(1, invitations.getListView().getCount());
		assertEquals("wangwu", name(invitations, 0));

		FeaturedListActivity feeds = open(Constants.FEATURED_LIST_WEIBO, 1002, 0);
		ListView list = feeds.getListView();
		// Person 1002 has two feeds, and a count of 0 is passed.
		assertEquals(2, list.getCount());
		// toString drops spans, so the emoticon code reads as it was typed whether or not a
		// picture span covers it.
		assertEquals("今天天气不错，出去走走 /:^_^", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.comment_title)).getText().toString());
		shadowOf(list).performItemClick(1);
		Intent feed = shadowOf(feeds).getNextStartedActivity();
		assertEquals(NewEventInfoActivity.class.getName(), feed.getComponent().getClassName());
		// The tapped feed's own id, 7, travels in the feed extra.
		assertEquals(7, ((Feed) feed.getParcelableExtra("feed"))._id);
	}

	/** Opens a person's list as PersonInfoActivity does, and waits for its first page. */
	private static FeaturedListActivity open(int list, long personId, int count) {
		// Only the person's id is set, since the screen needs no more than that to find the list.
		Feed feed = new Feed();
		feed.person = new Person();
		feed.person._id = personId;
		Intent intent = new Intent().putExtra("_id", list).putExtra("title", "列表").putExtra("back", "返回")
				.putExtra("feed", feed).putExtra("count", count);
		FeaturedListActivity activity = Robolectric.buildActivity(FeaturedListActivity.class, intent).setup().get();
		// The first page has arrived once the adapter is set.
		ServerTestSupport.waitFor(() -> activity.getListView().getAdapter() != null);
		return activity;
	}

	private static String name(FeaturedListActivity activity, int position) {
		ListView list = activity.getListView();
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.person_title))
				.getText().toString();
	}
}
