/*
 * Drives ShareActivity against the stub server, reseeded and logged in as zhangsan before each
 * test. One test checks the loaded list and that tapping a row hands that row's Feed to
 * NewEventInfoActivity. The other removes a share from the server's state, then checks that a
 * resume with ShareActivity.mFreshNeeded set reloads the list and clears the flag.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.stub.StubState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	@Before
	public void setUp() {
		ServerTestSupport.start();
		ServerTestSupport.login(RuntimeEnvironment.getApplication(), "zhangsan", "123456");
	}

	@Test
	public void showsSharesAndOpensTheTappedShare() {
		ShareActivity activity = Robolectric.setupActivity(ShareActivity.class);
		ListView list = activity.getListView();
		// The adapter is set only once the server's reply has been handled; waitFor keeps idling
		// the main looper until then.
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		// The seed's two shares, newest first, each carrying its item as the ware.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("韩版修身羽绒服", ((Feed) list.getAdapter().getItem(0)).ware.title);
		assertEquals("玫瑰保湿面霜", ((Feed) list.getAdapter().getItem(1)).ware.title);

		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewEventInfoActivity.class.getName(), intent.getComponent().getClassName());
		// Row 0 is the newer share, to which the seed gives id 3, the same id the other test
		// removes.
		assertEquals(3, ((Feed) intent.getParcelableExtra("feed"))._id);
		NewEventInfoActivity info = Robolectric.buildActivity(NewEventInfoActivity.class, intent).setup().get();
		assertEquals(info.getString(R.string.share_event_title),
				((TextView) info.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void reloadsOnResumeAfterADeletion() {
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
		ListView list = controller.get().getListView();
		ServerTestSupport.waitFor(() -> list.getAdapter() != null);
		StubState state = ServerTestSupport.state();
		synchronized (state) {
			state.feeds.removeIf(f -> f.optLong("id") == 3);
		}

		// The flag asks the activity to reload on its next resume, and pause then resume drives
		// that path.
		ShareActivity.mFreshNeeded = true;
		controller.pause().resume();
		ServerTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(false, ShareActivity.mFreshNeeded);
	}
}
