package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DarenActivityTest {

	@Test
	public void starsTypesAsTabsStarsOfATypeFollowAndUnfollow() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
		DarenActivity daren = Robolectric.setupActivity(DarenActivity.class);
		// Robolectric's TabHost keeps the tabs itself, each with its indicator view.
		String[] names = { "团购达人", "数码达人", "美容达人", "机构" };
		ServerTestSupport.waitFor(() -> shadowOf(daren.getTabHost()).getSpecByTag(names[3]) != null);
		for (int chosen = 1; chosen >= 0; chosen--) {
			daren.getTabHost().setCurrentTab(chosen);
			for (int i = 0; i < names.length; i++) {
				TextView label = (TextView) shadowOf(shadowOf(daren.getTabHost()).getSpecByTag(names[i]))
						.getIndicatorAsView().findViewById(R.id.tab_label);
				assertEquals(names[i], label.getText().toString());
				assertEquals(i == chosen ? Color.WHITE : Color.DKGRAY, label.getCurrentTextColor());
			}
		}

		// The host's part: the first tab's list, with the tab activity as its parent. Recreated, as
		// after a rotation, it still lists that tab's stars.
		Intent intent = shadowOf(shadowOf(daren.getTabHost()).getSpecByTag("团购达人")).getContentAsIntent();
		DarenListActivity list = Robolectric.buildActivity(DarenListActivity.class, intent).setup().recreate().get();
		shadowOf(list).setParent(daren);
		ListView rows = list.getListView();
		ServerTestSupport.waitFor(() -> rows.getAdapter() != null);
		// Three stars a page; scrolling to the end brings the fourth and ends the paging.
		assertEquals(3 + 1, rows.getCount());
		rows.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// A tap on the loading footer opens nothing.
		ServerTestSupport.tapRow(rows, 3);
		assertNull(shadowOf(list).getNextStartedActivity());
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ServerTestSupport.waitFor(() -> rows.getCount() == 4 && rows.getFooterViewsCount() == 0);
		assertEquals("sunba", ((TextView) row(rows, 3).findViewById(R.id.person_title)).getText().toString());
		assertEquals("只买好东西", ((TextView) row(rows, 2).findViewById(R.id.person_msg)).getText().toString());

		// Each tap on a star opens the person with the star's weibo and description.
		for (int tap = 0; tap < 2; tap++) {
			shadowOf(rows).performItemClick(2);
			Feed opened = shadowOf(list).getNextStartedActivity().getParcelableExtra("feed");
			assertEquals("chenqi_wb", opened.content.title.content);
			assertEquals("只买好东西", opened.person.weibo);
		}

		// chenqi (row 2) is not followed yet.
		StubState state = ServerTestSupport.state();
		assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.guanzhu).getVisibility());
		row(rows, 2).findViewById(R.id.guanzhu).performClick();
		ServerTestSupport.waitFor(() -> row(rows, 2).findViewById(R.id.cancel_guanzhu).getVisibility() == View.VISIBLE);
		assertTrue(state.follows.contains(Arrays.asList(1001L, 1006L)));
		row(rows, 2).findViewById(R.id.cancel_guanzhu).performClick();
		ServerTestSupport.waitFor(() -> row(rows, 2).findViewById(R.id.guanzhu).getVisibility() == View.VISIBLE);
		assertFalse(state.follows.contains(Arrays.asList(1001L, 1006L)));
	}

	private static View row(ListView rows, int position) {
		return rows.getAdapter().getView(position, null, rows);
	}
}
