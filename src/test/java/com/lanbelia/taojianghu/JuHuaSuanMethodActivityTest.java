/*
 * Checks that JuHuaSuanMethodActivity, built with the extras JuHuaSuanActivity sends, shows the
 * title and back texts taken from those extras, and that tapping back finishes it.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JuHuaSuanMethodActivityTest {

	@Test
	public void howToBuyShowsItsTitleAndBackWhichClosesIt() {
		// The extras of JuHuaSuanActivity.howToBuy (its header button is hidden).
		Intent intent = new Intent().putExtra("back", "聚划算").putExtra("title", "如何团购").putExtra("_id", 5);
		// setup() runs create, start and resume, so the views are laid out and their listeners set
		// before they are read or clicked.
		JuHuaSuanMethodActivity activity = Robolectric.buildActivity(JuHuaSuanMethodActivity.class, intent)
				.setup().get();
		assertEquals("如何团购", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		TextView back = activity.findViewById(R.id.back);
		assertEquals("聚划算", back.getText().toString());
		back.performClick();
		assertTrue(activity.isFinishing());
	}
}
