/*
 * Parcelable record of an inviting user: two ids, name, picture, weibo, fan count and an invite
 * key.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InviteMeUser implements Parcelable {

    public long _id;

    public long _user_id;

    /** 邀请来人的名字 */
    public String name;

    /** 邀请人头像 */
    public String pic;

    /** 邀请人新浪微博 */
    public String weibo;

    /** 邀请人粉丝数 */
    public int fancies;

    public String invitekey;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes two longs, three strings, an int and a string; createFromParcel reads them back in
     * that same order, so the two must be edited together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(_user_id);
        dest.writeString(name);
        dest.writeString(pic);
        dest.writeString(weibo);
        dest.writeInt(fancies);
        dest.writeString(invitekey);
    }

    /**
     * FriendInfo's readParcelableArray finds this creator through the stored class name and uses
     * it to rebuild each element of its users array.
     */
    public static final Creator<InviteMeUser> CREATOR = new Creator<InviteMeUser>() {
        @Override
        public InviteMeUser createFromParcel(Parcel in) {
            InviteMeUser user = new InviteMeUser();
            user._id = in.readLong();
            user._user_id = in.readLong();
            user.name = in.readString();
            user.pic = in.readString();
            user.weibo = in.readString();
            user.fancies = in.readInt();
            user.invitekey = in.readString();
            return user;
        }

        @Override
        public InviteMeUser[] newArray(int size) {
            return new InviteMeUser[size];
        }
    };

}
