package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聚话包含用户消息的部分
 * 
 */
public class FeedTitle implements Parcelable {

    /** 用户昵称 */
    public String userNick;

    /** 用户名 */
    public String userName;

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

    /** 内容 */
    public String content;

    /** 转分成的聚话再被转分的时候可能需要显示被转分者 */
    public long bodyUserId;

    /** 转分成的聚话再被转分的时候可能需要显示被转分者名字 */
    public String bodyUserName;

    /**
     * 0是普通用户， 1是明星 2是应用
     */
    public int type;

    /**
     * Linked chain like FeedMessage.next. writeToParcel recurses through it, so it must end in
     * null and contain no cycle.
     */
    public FeedTitle next;

    /**
     * FeedMessage's layout with the two forwarded-author fields added; writeParcelable records each
     * class's own name, so a parceled one cannot be read back as the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userNick);
        dest.writeString(userName);
        dest.writeLong(userId);
        dest.writeString(content);
        dest.writeLong(bodyUserId);
        dest.writeString(bodyUserName);
        dest.writeInt(type);
        dest.writeParcelable(next, flags);
    }

    /**
     * Reads in write order: userNick, userName, userId, content, bodyUserId, bodyUserName, type,
     * then the next link.
     */
    public static final Creator<FeedTitle> CREATOR = new Creator<FeedTitle>() {
        @Override
        public FeedTitle createFromParcel(Parcel in) {
            FeedTitle msg = new FeedTitle();
            msg.userNick = in.readString();
            msg.userName = in.readString();
            msg.userId = in.readLong();
            msg.content = in.readString();
            msg.bodyUserId = in.readLong();
            msg.bodyUserName = in.readString();
            msg.type = in.readInt();
            msg.next = in.readParcelable(getClass().getClassLoader());
            return msg;
        }

        @Override
        public FeedTitle[] newArray(int size) {
            return new FeedTitle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
