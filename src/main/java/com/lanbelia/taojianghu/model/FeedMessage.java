/*
 * One user-attributed segment of feed text. Segments chain through next, and parceling recurses
 * down that chain.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聚话包含用户消息的部分
 * 
 */
public class FeedMessage implements Parcelable {

    /** 用户昵称 */
    public String userNick;

    /**
     * 三件事
     * 
     * 1. 搜索 web 进入用户主页时需要的标示符
     * 
     * 2. web 上的超链接
     * 
     * 3. 判断发布者和被发布者是否一致， 一致的话不显示被发布者（虽然颜色一致）
     */
    public long userId;

    public String content;

    /**
     * 0是普通用户， 1是明星 2是应用
     */
    public int type;

    public FeedMessage next;

    public String userName;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order differs from declaration order (userName comes second); createFromParcel
        // must keep this exact sequence.
        dest.writeString(userNick);
        dest.writeString(userName);
        dest.writeLong(userId);
        dest.writeString(content);
        dest.writeInt(type);
        // next goes last and is written by this same method recursively, so a chain of n segments
        // nests n levels deep and ends with a null marker.
        dest.writeParcelable(next, flags);
    }

    public static final Creator<FeedMessage> CREATOR = new Creator<FeedMessage>() {
        @Override
        public FeedMessage createFromParcel(Parcel in) {
            FeedMessage msg = new FeedMessage();
            msg.userNick = in.readString();
            msg.userName = in.readString();
            msg.userId = in.readLong();
            msg.content = in.readString();
            msg.type = in.readInt();
            // getClass() here refers to the anonymous Creator, whose loader is used to resolve the
            // nested FeedMessage.
            msg.next = in.readParcelable(getClass().getClassLoader());
            return msg;
        }

        @Override
        public FeedMessage[] newArray(int size) {
            return new FeedMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
