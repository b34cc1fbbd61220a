/*
 * Supplies the four fixed rows of the more list. Each position indexes the parallel ICONS and
 * NAMES arrays, and getView inflates or reuses a row view and fills its icon and label from them.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The fixed rows of MoreActivity. MoreActivity.onItemClick acts by position, so the order here is
 * settings, switch account, exit, about.
 */
public class MoreListAdapter extends BaseAdapter {

	/**
	 * ICONS and NAMES are parallel: entry i of each makes row i, so both must keep the same length
	 * and order.
	 */
	private static final int[] ICONS = { R.drawable.more_setting, R.drawable.more_switch,
			R.drawable.more_exit, R.drawable.more_about };
	private static final int[] NAMES = { R.string.more_settings, R.string.more_switch,
			R.string.more_exit, R.string.more_about };

	private LayoutInflater mLayoutInflater;

	public MoreListAdapter(Context context) {
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the string resource id, boxed as an Integer, not the text itself.
		return NAMES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView is inflated; a recycled one already has the row layout.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.more_list_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.more_list_icon)).setImageResource(ICONS[position]);
		((TextView) convertView.findViewById(R.id.more_list_name)).setText(NAMES[position]);
		return convertView;
	}
}
