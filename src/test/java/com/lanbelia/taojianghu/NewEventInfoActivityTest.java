/*
 * Opens NewEventInfoActivity for a feed taken from the timeline and checks its header, the paged
 * comment list, and deleting comments and feeds through the server. open() builds the activity and
 * waits for the comment adapter. comments() unwraps that adapter from the HeaderViewListAdapter
 * the list puts around its header and footers, and has() scans StubState under its lock to see
 * what the server kept. scrollToEnd triggers paging by moving to the last row and reporting an
 * idle scroll to the list's listener.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewEventInfoActivityTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(mContext, "zhangsan", "123456");
	}

	/** The feed's detail opened from the timeline, as PersonalPageListActivity opens it. */
	private ActivityController<NewEventInfoActivity> open(long feedId) throws Exception {
		// The feed extra is the same Feed object the timeline shows for that id, so the detail
		// starts from the timeline's data.
		Intent intent = new Intent(mContext, NewEventInfoActivity.class)
				.putExtra("feed", ServerTestSupport.timelineFeed(mContext, feedId));
		ActivityController<NewEventInfoActivity> controller = Robolectric.buildActivity(NewEventInfoActivity.class, intent).setup();
		// The list gets its adapter only once the first comment page arrives, so the wait polls
		// until comments() is not null.
		ServerTestSupport.waitFor(() -> comments(controller.get()) != null);
		return controller;
	}

	/** The comment rows' adapter, inside the list's header and footers. */
	private static ListAdapter comments(NewEventInfoActivity activity) {
		// A ListView with headers or footers wraps its adapter in a HeaderViewListAdapter; before
		// any adapter is set, this is null and so is the result.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(activity).getAdapter();
		return adapter == null ? null : adapter.getWrappedAdapter();
	}

	private static ListView list(NewEventInfoActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean hasComment(long id) {
		return has(ServerTestSupport.state().comments, id);
	}

	private static boolean hasFeed(long id) {
		return has(ServerTestSupport.state().feeds, id);
	}

	private static boolean has(List<JSONObject> records, long id) {
		synchronized (ServerTestSupport.state()) {
			// optLong gives 0 for a record without an id, so such a record never matches a real
			// id.
			for (JSONObject r : records) if (r.optLong("id") == id) return true;
			return false;
		}
	}

	@Test
	public void feedDetailShowsHeaderAndPagesCommentsOnScrolling() throws Exception {
		ActivityController<NewEventInfoActivity> controller = open(1);
		NewEventInfoActivity activity = controller.get();
		ListView list = list(activity);
		View header = shadowOf(list).getHeaderViews().get(0);
		assertTrue(text(header, R.id.description).startsWith("今天天气不错，出去走走"));
		// Header counts for feed 1: 7 comments and 1 repost, posted from Android.
		assertEquals("评论7", text(header, R.id.comment));
		assertEquals("转载1", text(header, R.id.transfer));
		assertEquals("来自Android", text(header, R.id.from));
		assertEquals("lisi", text(activity.getWindow().getDecorView(), R.id.person_name));
		// lisi's feed: zhangsan may not delete it.
		assertFalse(activity.findViewById(R.id.tab_delete).isEnabled());
		// The first page: five comments, newest first, then the loading footer.
		assertEquals(5, comments(activity).getCount());
		assertEquals("好啊", text(comments(activity).getView(0, null, list), R.id.comment_content));
		// Two footers: a fixed one plus the loading footer, kept while more pages remain.
		assertEquals(2, list.getFooterViewsCount());
		// Back from the editor, which asks for a fresh detail: the reload keeps one loading footer.
		NewEventInfoActivity.mFreshNeeded = true;
		// With mFreshNeeded set, resume reloads the detail, and the fullscreen indicator hides
		// when the reload ends. The footer count must stay at two, not grow to three.
		controller.pause().resume();
		View loading = activity.findViewById(R.id.fullscreen_loading_indicator);
		ServerTestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals(2, list.getFooterViewsCount());

		scrollToEnd(list);
		// Page two brings the remaining two comments: 5 + 2 = 7.
		ServerTestSupport.waitFor(() -> comments(activity).getCount() == 7);
		assertEquals("确实很好", text(comments(activity).getView(6, null, list), R.id.comment_content));
		// Page 2 is the last: the loading footer goes.
		assertEquals(1, list.getFooterViewsCount());
	}

	/** The user scrolls down to the last row; the list settles there. */
	private static void scrollToEnd(ListView list) {
		// setSelection alone reports no scroll state. The looper is drained so the layout runs,
		// then an idle state is sent to the activity's listener, which asks for the next page when
		// the last row is reached.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void feedDetailDeletesOwnCommentAndOwnFeedAfterConfirming() throws Exception {
		NewEventInfoActivity activity = open(1).get();
		ListView list = list(activity);
		scrollToEnd(list);
		ServerTestSupport.waitFor(() -> comments(activity).getCount() == 7);
		// Row 0 is wangwu's comment 107, row 1 zhangsan's 106: only his own offers delete.
		View theirs = comments(activity).getView(0, null, list);
		View mine = comments(activity).getView(1, null, list);
		assertEquals(View.GONE, theirs.findViewById(R.id.delete_msg).getVisibility());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.delete_msg).getVisibility());
		// Deleting a comment needs no confirmation and goes straight to the server.
		mine.findViewById(R.id.delete_msg).performClick();
		ServerTestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(hasComment(106));
		// The header count drops from 7 to 6 once the detail reloads after the delete.
		ServerTestSupport.waitFor(() -> text(shadowOf(list).getHeaderViews().get(0), R.id.comment).equals("评论6"));
		// The detail reloads from page 1; scrolling pages to the end again.
		assertEquals(5, comments(activity).getCount());
		scrollToEnd(list);
		ServerTestSupport.waitFor(() -> comments(activity).getCount() == 6);

		NewEventInfoActivity own = open(2).get();
		// Deleting the feed asks first. Its positive button sends the request, and on success the
		// detail finishes and flags the timeline to refresh.
		own.findViewById(R.id.tab_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(own.getString(R.string.delete_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerTestSupport.waitFor(own::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PersonalPageListActivity.mFreshNeeded_new);
		assertFalse(hasFeed(2));
	}

	@Test
	public void feedDetailRefusesDeletingSomeoneElses() throws Exception {
		// zhangsan opens his feed 2 and lisi's feed 1 with his comment 106; then lisi logs in on
		// the device, so to the stand-in both deletes are of someone else's.
		NewEventInfoActivity feed = open(2).get();
		NewEventInfoActivity other = open(1).get();
		// The row is bound while zhangsan is logged in, so its delete button is shown; the later
		// login only changes whom the server sees.
		View comment = comments(other).getView(1, null, list(other));
		ServerTestSupport.login(mContext, "lisi", "lisi2011");

		comment.findViewById(R.id.delete_msg).performClick();
		ServerTestSupport.waitFor(() -> "对不起, 删除失败, 只能删除本人的回复".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(hasComment(106));

		feed.findViewById(R.id.tab_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerTestSupport.waitFor(feed::isFinishing);
		assertEquals("对不起, 删除失败, 只能删除本人发表的新鲜事", ShadowToast.getTextOfLatestToast());
		assertTrue(hasFeed(2));
	}
}
