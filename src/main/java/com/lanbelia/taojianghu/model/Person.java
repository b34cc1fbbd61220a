/*
 * Holds one user's profile fields and carries them between screens as a Parcelable. writeToParcel
 * writes each field in a fixed order, and CREATOR reads them back in that same order into a new
 * Person.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息
 * 
 */
public class Person implements Parcelable {

    /** 用户id */
    public long _id;

    /** 用户名 */
    public String name;

    /** 昵称 */
    public String nick;

    /** 性别，1 为女 */
    public int sex;

    /** 头像 */
    public String pic;

    /** 是否达人 */
    public int isStar;

    /** 新浪微博 */
    public String weibo;

    /** 粉丝数 */
    public int funcies;

    /** 首页信息，打开其首页后才有 */
    public FriendInfo info;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the layout read back by CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here must be read at the same place in createFromParcel, or every later
        // read gets the wrong value.
        dest.writeLong(_id);
        dest.writeString(name);
        dest.writeString(nick);
        dest.writeInt(sex);
        dest.writeString(pic);
        dest.writeInt(isStar);
        dest.writeString(weibo);
        dest.writeInt(funcies);
        // info may be null, since it is filled in only after the user's home page is opened;
        // writeParcelable records the null and readParcelable then returns null.
        dest.writeParcelable(info, flags);
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            Person person = new Person();
            person._id = in.readLong();
            person.name = in.readString();
            person.nick = in.readString();
            person.sex = in.readInt();
            person.pic = in.readString();
            person.isStar = in.readInt();
            person.weibo = in.readString();
            person.funcies = in.readInt();
            // FriendInfo's class loader lets readParcelable find FriendInfo's CREATOR.
            person.info = in.readParcelable(FriendInfo.class.getClassLoader());
            return person;
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

}
