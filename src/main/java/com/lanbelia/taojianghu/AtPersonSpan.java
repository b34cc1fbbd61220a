/*
 * A clickable span for a mentioned person that carries a nickname and a numeric id and can be
 * written to and rebuilt from a Parcel. Clicking it builds a Feed whose Person holds that id and
 * name, then opens PersonInfoActivity with it as the "feed" extra.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.Person;

public class AtPersonSpan extends ClickableSpan implements ParcelableSpan {
	public int index;
	public int size;
	private final String mNick;
	private final long mId;

	public AtPersonSpan(int index, int size, String nick, long id) {
		super();
		this.index = index;
		this.size = size;
		mNick = nick;
		mId = id;
	}

	/**
	 * Reads only the nick and then the id, the same order writeToParcel writes them, so index and
	 * size stay 0 on a rebuilt span.
	 */
	public AtPersonSpan(Parcel src) {
		mNick = src.readString();
		mId = src.readLong();
	}

	public int getSpanTypeId() {
		return 100;
	}

	// Hidden ParcelableSpan methods of the framework; they hand on to the public ones.
	public int getSpanTypeIdInternal() {
		return getSpanTypeId();
	}

	public void writeToParcelInternal(Parcel dest, int flags) {
		writeToParcel(dest, flags);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNick);
		dest.writeLong(mId);
	}

	public String getName() {
		return mNick;
	}

	public long getPersonId() {
		return mId;
	}

	@Override
	public void onClick(View widget) {
		Feed feed = new Feed();
		feed.person = new Person();
		feed.person._id = mId;
		feed.person.name = mNick;
		
		Context context = widget.getContext();
		Intent intent = new Intent();
		intent.setClass(context, PersonInfoActivity.class);
		intent.putExtra("feed", feed);
		context.startActivity(intent);
	}
}
