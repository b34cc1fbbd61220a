/*
 * Checks how feed and message text becomes styled text on screen: emoticon codes from
 * MessageEditorActivity.mSymbols become ImageSpans of the matching mThumbIds picture, a mention
 * becomes an AtPersonSpan that opens that person's profile, and the parts of a system message
 * become plain text, link-coloured text or nothing. Each test logs in as zhangsan against the
 * freshly seeded stub server, opens one of PersonalActivity's tabs as its own
 * PersonalPageListActivity, and reads rows from that list's adapter.
 */
package com.lanbelia.taojianghu.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.AtPersonSpan;
import com.lanbelia.taojianghu.MessageEditorActivity;
import com.lanbelia.taojianghu.NewEventInfoActivity;
import com.lanbelia.taojianghu.PersonInfoActivity;
import com.lanbelia.taojianghu.PersonalActivity;
import com.lanbelia.taojianghu.PersonalPageListActivity;
import com.lanbelia.taojianghu.R;
import com.lanbelia.taojianghu.ServerTestSupport;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.stub.StubState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombinedMessageTest {
	/**
	 * Set by openTab and read by each test afterwards.
	 */
	private PersonalPageListActivity mPage;
	private ListView mList;

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
	}

	/** PersonalActivity's tab of that tag, built as the tab's activity, with its list loaded. */
	private void openTab(String tag) {
		// The host is built only to read the tab's intent; the tab's page is then built as an
		// activity of its own from that intent.
		PersonalActivity host = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		mPage = Robolectric.buildActivity(PersonalPageListActivity.class, intent).setup().get();
		mList = mPage.getListView();
		ServerTestSupport.waitFor(() -> mList.getAdapter() != null);
	}

	@Test
	public void feedRowShowsEmoticonPictureAndMention() {
		// zhangsan's timeline: header, then feeds 5, 1, 2, 3, 6, 7.
		openTab("new");
		// Feed 5 reposts lisi's feed 1: its body names lisi, then quotes his text with "/:^_^".
		assertEquals(5, ((Feed) mList.getAdapter().getItem(1))._id);
		// getView with no view to reuse builds the row afresh, as the list does for a new row.
		View row = mList.getAdapter().getView(1, null, mList);
		TextView body = (TextView) row.findViewById(R.id.comment_content);
		String text = "@李四: 今天天气不错，出去走走 /:^_^";
		assertEquals(text, body.getText().toString());

		// Pictures are matched to codes by position, so "/:^_^" at index 0 must be drawn from
		// mThumbIds[0].
		assertEquals("/:^_^", MessageEditorActivity.mSymbols[0]);
		Spanned spanned = (Spanned) body.getText();
		ImageSpan[] pictures = spanned.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		// The picture covers exactly the code's five characters, which end the text, so its span
		// ends at the text's length.
		assertEquals(text.indexOf("/:^_^"), spanned.getSpanStart(pictures[0]));
		assertEquals(text.length(), spanned.getSpanEnd(pictures[0]));
		assertEquals(MessageEditorActivity.mThumbIds[0],
				shadowOf(pictures[0].getDrawable()).getCreatedFromResId());
	}

	@Test
	public void detailHeaderMentionTapOpensProfile() {
		openTab("new");
		// Feed 2: "刚买了一台新相机，@李四 要不要一起去拍照？", opened from its row.
		assertEquals(2, ((Feed) mList.getAdapter().getItem(3))._id);
		shadowOf(mList).performItemClick(3);
		Intent intent = shadowOf(mPage).getNextStartedActivity();
		NewEventInfoActivity info = Robolectric.buildActivity(NewEventInfoActivity.class, intent)
				.setup().get();
		ListView comments = (ListView) info.findViewById(android.R.id.list);
		// The feed's description is in the comment list's header view, not in a row.
		TextView title = (TextView) shadowOf(comments).getHeaderViews().get(0)
				.findViewById(R.id.description);
		// The description has a Layout only after a layout pass has run on the looper, and the tap
		// position below is computed from it.
		ServerTestSupport.waitFor(() -> title.getLayout() != null);

		Spanned spanned = (Spanned) title.getText();
		AtPersonSpan[] mentions = spanned.getSpans(0, spanned.length(), AtPersonSpan.class);
		assertEquals(1, mentions.length);
		int start = spanned.getSpanStart(mentions[0]);
		assertEquals("@李四", spanned.subSequence(start, spanned.getSpanEnd(mentions[0])).toString());

		// A tap in the middle of "@李四", through the view as a finger gives it.
		Layout layout = title.getLayout();
		// Offsets start+1 and start+2 are the left edges of 李 and 四, so x is the middle of 李,
		// shifted by the padding into view coordinates; y is the middle of that line.
		int line = layout.getLineForOffset(start + 1);
		float x = title.getTotalPaddingLeft()
				+ (layout.getPrimaryHorizontal(start + 1) + layout.getPrimaryHorizontal(start + 2)) / 2;
		float y = title.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2F;
		long now = SystemClock.uptimeMillis();
		title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

		// The span's click starts PersonInfoActivity with a Feed whose person is the mentioned
		// user, to whom the seed gives id 1002.
		intent = shadowOf(info).getNextStartedActivity();
		assertEquals(PersonInfoActivity.class.getName(), intent.getComponent().getClassName());
		Feed person = intent.getParcelableExtra("feed");
		assertEquals(1002, person.person._id);
	}

	@Test
	public void systemMessageShowsTextAndLinkButNotUnknownAndLongestEmoticonWins() throws Exception {
		StubState state = ServerTestSupport.state();
		synchronized (state) {
			// A message to 1001, the logged-in zhangsan, whose content is a list of [kind, text]
			// parts: kind 0 shows as plain text, kind 1 as link-coloured text, and kind 2 is
			// expected to be left out. Its current time makes it the row read at position 0.
			state.messages.add(new JSONObject().put("id", 790).put("to", 1001).put("from", 1003)
					.put("content", new JSONArray("[[0, \"王五 /:O=O \"], [1, \"周末\"], [2, \"?\"]]"))
					.put("feed", 4).put("time", System.currentTimeMillis()).put("read", false));
		}
		openTab("message");
		TextView title = (TextView) mList.getAdapter().getView(0, null, mList).findViewById(R.id.msg_title);
		// Part 0 with its trailing space, then part 1, then nothing from part 2, gives the
		// expected text.
		assertEquals("王五 /:O=O 周末", title.getText().toString());

		Spanned spanned = (Spanned) title.getText();
		ForegroundColorSpan[] links = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
		assertEquals(1, links.length);
		assertEquals("周末", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
		// The span takes the TextView's own link colour rather than a fixed one.
		assertEquals(title.getLinkTextColors().getDefaultColor(), links[0].getForegroundColor());
		// "/:O" is a code too: the whole "/:O=O" is one picture.
		ImageSpan[] pictures = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		// "王五 " is two characters and a space, so the code starts at 3; ending at 8 covers all of
		// "/:O=O", where a match on "/:O" would have ended at 6.
		assertEquals(3, spanned.getSpanStart(pictures[0]));
		assertEquals(8, spanned.getSpanEnd(pictures[0]));
		// The picture must be the one at the index of the full code, not of "/:O".
		int code = Arrays.asList(MessageEditorActivity.mSymbols).indexOf("/:O=O");
		assertEquals(MessageEditorActivity.mThumbIds[code],
				shadowOf(pictures[0].getDrawable()).getCreatedFromResId());
	}
}
