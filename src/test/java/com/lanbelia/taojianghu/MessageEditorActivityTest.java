/*
 * Exercises MessageEditorActivity in its post (type 1), comment (2), repost (3) and reply (4)
 * modes, logged in as zhangsan against the server ServerTestSupport runs. Each test builds the
 * editor from an intent, fills reply_text, clicks ok and waits for the editor to finish. It then
 * checks the toast and the records in StubState, read while holding its lock. The timeline and
 * NewEventInfoActivity are rebuilt, or paused and resumed, to see the new post or comment come
 * back through the app's own lists.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.stub.StubState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MessageEditorActivityTest {
	private StubState mState;

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
		mState = ServerTestSupport.state();
	}

	@Test
	public void postingTextEmoticonAndGalleryPicture() throws Exception {
		MessageEditorActivity editor = editor(new Intent().putExtra("type", 1));
		EditText text = (EditText) editor.findViewById(R.id.reply_text);
		text.setText("去拍照了");
		// The cursor goes to the end of the four characters, so the emoticon is inserted after
		// them.
		text.setSelection(4);
		editor.findViewById(R.id.emotion_pop).performClick();
		GridView panel = (GridView) editor.findViewById(R.id.emotion_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Picking the first cell inserts its code at the cursor as text carrying an ImageSpan, and
		// closes the panel.
		panel.performItemClick(null, 0, 0);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("去拍照了/:^_^", text.getText().toString());
		// The counter counts the code's characters: 4 typed characters plus the 5 of "/:^_^" give
		// 9, shown against the 210 limit.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, 9, ImageSpan.class).length);
		assertEquals("9/210", ((TextView) editor.findViewById(R.id.word_count)).getText().toString());

		editor.findViewById(R.id.add_pic).performClick();
		// add_pic opens a dialog; its choose_photo button starts a gallery pick on the external
		// images URI.
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_photo).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// A picture that can't be read shows none, and another can be picked.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/gone.png"))));
		// A real 40×30 PNG written with ImageIO gives the editor a file it can decode, so this
		// pick shows the thumbnail.
		File png = File.createTempFile("picked", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.pic_thumnail).getVisibility());

		// ok sends the post and picture asynchronously, and the editor finishes only after the
		// server answers, hence the wait.
		editor.findViewById(R.id.ok).performClick();
		ServerTestSupport.waitFor(editor::isFinishing);
		assertEquals("成功发表微博", ShadowToast.getTextOfLatestToast());
		// zhangsan is user 1001; newest returns his feed with the highest id, which is the one
		// just posted.
		JSONObject feed = newest(f -> f.optLong("user") == 1001);
		assertEquals("去拍照了/:^_^", feed.optString("text"));
		// The feed's pic is a URL on the image host; stripping the host leaves the path under
		// which the server keeps the uploaded picture.
		assertTrue(mState.pictures.containsKey(feed.optString("pic").replace("http://img.lanbelia.com", "")));

		// The timeline shows the new post first (row 0 is the refresh header).
		View row = timelineRow(1);
		assertEquals("去拍照了/:^_^", ((TextView) row.findViewById(R.id.comment_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.picture).getVisibility());
	}

	@Test
	public void postingCountStopsAt210AndEmptyPostIsRefused() {
		MessageEditorActivity editor = editor(new Intent().putExtra("type", 1));
		EditText text = (EditText) editor.findViewById(R.id.reply_text);
		// With nothing typed, ok is refused before any request, and the editor stays open.
		editor.findViewById(R.id.ok).performClick();
		assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		// 300 copies of one character are offered, but the field keeps only 210, the same limit
		// the counter shows.
		text.setText(new String(new char[300]).replace('\0', '字'));
		assertEquals(210, text.length());
		assertEquals("210/210", ((TextView) editor.findViewById(R.id.word_count)).getText().toString());
		// An emoticon that would pass the limit is not inserted.
		editor.findViewById(R.id.emotion_pop).performClick();
		((GridView) editor.findViewById(R.id.emotion_panel)).performItemClick(null, 1, 1);
		assertEquals(210, text.length());
		// Still 7 feeds: neither the refused post nor the typing sent anything.
		assertEquals(7, mState.feeds.size());
	}

	@Test
	public void commentReplyAndRepostReachTheDetailAndTimeline() throws Exception {
		// Feed 2 (zhangsan's own, commented by lisi) is row 3 of the timeline.
		PersonalPageListActivity timeline = timeline();
		shadowOf(timeline.getListView()).performItemClick(3);
		// The click only queues the detail's intent; building NewEventInfoActivity from it opens
		// the detail just as the timeline would.
		ActivityController<NewEventInfoActivity> controller = Robolectric.buildActivity(
				NewEventInfoActivity.class, shadowOf(timeline).getNextStartedActivity()).setup();
		NewEventInfoActivity info = controller.get();
		ListView comments = (ListView) info.findViewById(android.R.id.list);
		ServerTestSupport.waitFor(() -> firstComment(comments).equals("好啊，周六见"));

		// Reply (type 4) to lisi's comment.
		comments.getAdapter().getView(1, null, comments).findViewById(R.id.reply_msg).performClick();
		// The reply button on the newest comment's row queued an editor intent; post checks that
		// it is mode 4.
		post(shadowOf(info).getNextStartedActivity(), 4, "好的", "回复成功");
		// The stored text carries a reply prefix naming lisi ahead of the typed words.
		assertEquals("回复@lisi:好的", newestComment().optString("text"));
		// lisi, user 1002, also receives a message that his comment was answered.
		assertTrue(mState.messages.stream().anyMatch(m -> m.optLong("to") == 1002
				&& m.toString().contains("回复了你的评论")));
		// Pausing and resuming reloads the comments, so the reply becomes the newest row.
		controller.pause().resume();
		// The stand-in names lisi by his nick.
		ServerTestSupport.waitFor(() -> firstComment(comments).equals("回复@李四:好的"));

		// Comment (type 2) from the detail's comment tab.
		info.findViewById(R.id.tab_comment).performClick();
		post(shadowOf(info).getNextStartedActivity(), 2, "周六见", "评论成功");
		// The comment is attached to feed 2, the feed whose detail is open.
		assertEquals(2, newestComment().optLong("feed"));
		controller.pause().resume();
		ServerTestSupport.waitFor(() -> firstComment(comments).equals("周六见"));

		// Repost (type 3), also as a comment, from the detail's repost tab.
		info.findViewById(R.id.tab_mail).performClick();
		Intent repost = shadowOf(info).getNextStartedActivity();
		assertEquals(3, repost.getIntExtra("type", 0));
		MessageEditorActivity editor = editor(repost);
		// Checking transfer_as_comment makes the repost also post its words as a comment on the
		// reposted feed.
		editor.findViewById(R.id.transfer_as_comment).performClick();
		((EditText) editor.findViewById(R.id.reply_text)).setText("一起去");
		editor.findViewById(R.id.ok).performClick();
		ServerTestSupport.waitFor(editor::isFinishing);
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
		// zhangsan's newest feed is the repost, and it points at feed 2.
		assertEquals(2, newest(f -> f.optLong("user") == 1001).optLong("repostOf"));
		assertEquals("一起去", newestComment().optString("text"));
		View row = timelineRow(1);
		assertEquals("一起去", ((TextView) row.findViewById(R.id.comment_title)).getText().toString());
		// The repost's row shows its own words as the title and the original feed's text as the
		// content.
		assertTrue(((TextView) row.findViewById(R.id.comment_content)).getText().toString()
				.contains("刚买了一台新相机"));

		// zhangsan's feed 5 reposts lisi's feed 1: each box also comments on the feed of the user
		// it names.
		Feed five = ServerTestSupport.timelineFeed(RuntimeEnvironment.getApplication(), 5);
		// Parallel arrays: box i's label names names[i], and checking it comments on feed
		// commented[i]. The first box targets lisi's original feed 1, the second zhangsan's repost
		// 5.
		int[] boxes = { R.id.transfer_as_comment, R.id.transfer_as_comment2 };
		String[] names = { "lisi", "zhangsan" };
		long[] commented = { 1, 5 };
		for (int i = 0; i < boxes.length; i++) {
			// A fresh editor each pass, so exactly one box is checked per post.
			editor = editor(new Intent().putExtra("type", 3).putExtra("feed", five));
			CheckBox box = (CheckBox) editor.findViewById(boxes[i]);
			assertTrue(box.getText().toString().contains(names[i]));
			box.performClick();
			((EditText) editor.findViewById(R.id.reply_text)).setText("转" + i);
			editor.findViewById(R.id.ok).performClick();
			ServerTestSupport.waitFor(editor::isFinishing);
			assertEquals(commented[i], newestComment().optLong("feed"));
			assertEquals("转" + i, newestComment().optString("text"));
		}
	}

	/**
	 * setup() runs create through resume, so views and listeners are ready when the test touches
	 * them.
	 */
	private static MessageEditorActivity editor(Intent intent) {
		return Robolectric.buildActivity(MessageEditorActivity.class, intent).setup().get();
	}

	/** Opens the editor the intent names, checks its type, adds the text and posts it. */
	private static void post(Intent intent, int type, String words, String toast) {
		// getIntExtra returns 0 when the extra is absent, so a missing or wrong mode fails here
		// before the editor is built.
		assertEquals(type, intent.getIntExtra("type", 0));
		MessageEditorActivity editor = editor(intent);
		((EditText) editor.findViewById(R.id.reply_text)).append(words);
		editor.findViewById(R.id.ok).performClick();
		ServerTestSupport.waitFor(editor::isFinishing);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Row 1 is read as the newest comment. A missing adapter, or fewer than three rows, returns an
	 * empty string, so a waitFor on it keeps polling.
	 */
	private static String firstComment(ListView comments) {
		if (comments.getAdapter() == null || comments.getAdapter().getCount() < 3) return "";
		View row = comments.getAdapter().getView(1, null, comments);
		return ((TextView) row.findViewById(R.id.comment_content)).getText().toString();
	}

	/**
	 * Opens the timeline page (_id 0) and waits for its adapter, which is set only after the
	 * asynchronous load.
	 */
	private static PersonalPageListActivity timeline() {
		PersonalPageListActivity timeline = Robolectric.buildActivity(PersonalPageListActivity.class,
				new Intent().putExtra("_id", 0)).setup().get();
		ServerTestSupport.waitFor(() -> timeline.getListView().getAdapter() != null);
		return timeline;
	}

	/**
	 * Each call builds a new timeline, so the row reflects the server's current feeds rather than
	 * an earlier load.
	 */
	private static View timelineRow(int position) {
		ListView list = timeline().getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Among the feeds that match, returns the one with the largest id; get() throws if none match.
	 */
	private JSONObject newest(Predicate<JSONObject> which) {
		synchronized (mState) {
			return mState.feeds.stream().filter(which).max((a, b) -> Long.compare(a.optLong("id"),
					b.optLong("id"))).get();
		}
	}

	/**
	 * Comments are appended in order, so the last entry is the newest.
	 */
	private JSONObject newestComment() {
		synchronized (mState) {
			return mState.comments.get(mState.comments.size() - 1);
		}
	}
}
