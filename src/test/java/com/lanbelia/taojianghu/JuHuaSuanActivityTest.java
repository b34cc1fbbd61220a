/*
 * Tests JuHuaSuanActivity's deal list and the join on WareDetailActivity against the stub server,
 * logged in as zhangsan. List rows are bound by hand and the main looper is idled so their
 * countdown digits fill in. openDeal taps a row, builds the detail screen from the intent that tap
 * starts, and waits until the detail has loaded. dealOf finds a deal by id in StubState's deals,
 * and every read of that state holds its lock.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JuHuaSuanActivityTest {
	/**
	 * The digit views are the day, hour, minute and second pairs in order, so digits() reads
	 * DDHHMMSS; for example, 3000 minutes less a few seconds reads 020159 followed by the seconds.
	 */
	private static final int[] DIGITS = { R.id.day1, R.id.day2, R.id.hour1, R.id.hour2, R.id.minute1,
			R.id.minute2, R.id.second1, R.id.second2 };

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
	}

	@Test
	public void dealListShowsTheDealsWithCountdownsAndJoiningShowsTheBoughtMarker() throws Exception {
		JuHuaSuanActivity activity = Robolectric.setupActivity(JuHuaSuanActivity.class);
		ListView list = activity.findViewById(android.R.id.list);
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		// The server has two deals: position 0 is deal 801 and position 1 is deal 802.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// Idling the main looper lets the row's countdown write its digits.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("情侣保温杯两只装", text(row, R.id.ware_title));
		assertEquals("￥59.0元", text(row, R.id.current_price));
		assertEquals("￥128.0元", text(row, R.id.original_price));
		// The countdown shows the time left: the sale ends 3000 minutes (2 days 2 hours) after the
		// seed, a few seconds ago.
		assertTrue(digits(row), digits(row).startsWith("020159"));
		// Recycled for deal 801, which ends in 22 hours, the row counts down that deal's time.
		assertSame(row, list.getAdapter().getView(0, row, list));
		// Passing row as convertView gives back the same view, so the check below shows the
		// countdown moved to the new deal and was not simply drawn on a new row. 22 hours less a
		// few seconds reads 00 days 21 hours 59 minutes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(digits(row), digits(row).startsWith("002159"));

		WareDetailActivity detail = openDeal(activity, list, 0);
		assertEquals("九阳豆浆机限时团购", text(detail.getWindow().getDecorView(), R.id.ware_title));
		View buy = detail.findViewById(R.id.ware_buy_now);
		View bought = detail.findViewById(R.id.buyed_container);
		// Before joining, the bought marker is hidden and the buy button is shown.
		assertEquals(View.GONE, bought.getVisibility());
		buy.performClick();
		// The join goes to the server and its answer comes back asynchronously, so the test polls
		// for the marker.
		ServerTestSupport.waitFor(() -> bought.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, buy.getVisibility());
		StubState state = ServerTestSupport.state();
		synchronized (state) {
			JSONArray joined = dealOf(state, 801).getJSONArray("joined");
			// The stub adds the joiner's id, 1001 for zhangsan, at the end of the deal's joined
			// list.
			assertEquals(1001, joined.getLong(joined.length() - 1));
		}
	}

	@Test
	public void joiningASoldOutDealSaysItFailed() throws Exception {
		JuHuaSuanActivity activity = Robolectric.setupActivity(JuHuaSuanActivity.class);
		ListView list = activity.findViewById(android.R.id.list);
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		// Deal 802's two places are taken.
		WareDetailActivity detail = openDeal(activity, list, 1);
		// Resetting first means the count only includes the toast from this click.
		ShadowToast.reset();
		detail.findViewById(R.id.ware_buy_now).performClick();
		ServerTestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("报名失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.buyed_container).getVisibility());
		StubState state = ServerTestSupport.state();
		synchronized (state) {
			// The failed join leaves the list at its two places.
			assertEquals(2, dealOf(state, 802).getJSONArray("joined").length());
		}
	}

	/** Taps the deal's row and builds the detail screen it starts, once its detail has arrived. */
	private static WareDetailActivity openDeal(JuHuaSuanActivity activity, ListView list, int position) {
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WareDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The row's item id is the id of the deal carried in the Feed extra.
		assertEquals(list.getAdapter().getItemId(position), ((Feed) intent.getParcelableExtra("feed")).ware._id);
		WareDetailActivity detail = Robolectric.buildActivity(WareDetailActivity.class, intent).setup().get();
		View content = detail.findViewById(R.id.content_container);
		// The content container is shown only after the deal's detail has arrived.
		ServerTestSupport.waitFor(() -> content.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ware_buy_now).getVisibility());
		return detail;
	}

	private static JSONObject dealOf(StubState state, long id) {
		// This is a linear search of the seeded deals by their "id" field.
		for (JSONObject deal : state.deals) {
			if (deal.optLong("id") == id) {
				return deal;
			}
		}
		// Throwing AssertionError makes an unknown id fail the test rather than return null.
		throw new AssertionError("no deal " + id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String digits(View parent) {
		// The text of the eight digit views is joined in DIGITS order.
		StringBuilder digits = new StringBuilder();
		for (int id : DIGITS) {
			digits.append(text(parent, id));
		}
		return digits.toString();
	}
}
