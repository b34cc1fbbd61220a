/*
 * Parcelable profile snapshot of another user: counters, relationship and privacy flags, a Person,
 * and an array of InviteMeUser entries. Both directions handle the same eleven scalar and string
 * fields in one order, then the person, then the user array, so the two methods must change
 * together.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 某个好友信息
 * 
 */
public class FriendInfo implements Parcelable {

	/** 好友id */
	public long _id;

	/** 粉丝数 */
	public int fancies;

	/** 好友个数 */
	public int friends;

	/** 关注 */
	public int follows;

	/** 是否有新消息 */
	public int unread;

	/** 隐私设置目前可以 1:公开，2:需要好友，3:私密 */
	public int privacy;

	/**
	 * 信誉度（如果有信誉度功能的话） 暂定酒杯（创建聚话消息）数
	 */
	public int credit;

	/** 我们成不成为好友 */
	public int isFriend;

	/** 我们有没有关注对方 */
	public int isFollow;

	/**
	 * 如果私密的话给一句的话
	 */
	public String privacyContent;

	/** 对方是否可以加为好友 */
	public int addFriendable;

	public Person person;

	public InviteMeUser[] users;

	public static final Creator<FriendInfo> CREATOR = new Creator<FriendInfo>() {
		@Override
		public FriendInfo createFromParcel(Parcel in) {
			FriendInfo info = new FriendInfo();
			info._id = in.readLong();
			info.fancies = in.readInt();
			info.friends = in.readInt();
			info.follows = in.readInt();
			info.unread = in.readInt();
			info.privacy = in.readInt();
			info.credit = in.readInt();
			info.isFriend = in.readInt();
			info.isFollow = in.readInt();
			info.privacyContent = in.readString();
			info.addFriendable = in.readInt();
			info.person = in.readParcelable(Person.class.getClassLoader());
			// readParcelableArray returns a Parcelable[] rather than an InviteMeUser[], so casting
			// the whole array would throw ClassCastException; the elements are copied into a typed
			// array instead.
			Parcelable[] array = in.readParcelableArray(InviteMeUser.class.getClassLoader());
			// A null array written by writeParcelableArray reads back as null, which leaves users
			// null rather than empty.
			if (array != null) {
				info.users = new InviteMeUser[array.length];
				System.arraycopy(array, 0, info.users, 0, array.length);
			}
			return info;
		}

		@Override
		public FriendInfo[] newArray(int size) {
			return new FriendInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(fancies);
		dest.writeInt(friends);
		dest.writeInt(follows);
		dest.writeInt(unread);
		dest.writeInt(privacy);
		dest.writeInt(credit);
		dest.writeInt(isFriend);
		dest.writeInt(isFollow);
		dest.writeString(privacyContent);
		dest.writeInt(addFriendable);
		dest.writeParcelable(person, flags);
		// writeParcelableArray stores each element with its class name, which is why the reader
		// supplies InviteMeUser's loader.
		dest.writeParcelableArray(users, flags);
	}
}
