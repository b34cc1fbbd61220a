/*
 * Parcelable body of a feed item: a title and a body FeedMessage chain, an int flag, the body
 * user's id and name, and a media string. writeToParcel and the CREATOR handle the same six values
 * in the same order, which keeps the positional Parcel format aligned.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedContent implements Parcelable {

    /** 聚话内容（现在可以）转分形成的聚话需要小标题 */
    public FeedMessage title;

    /** 转发内容 或者 热门活动 */
    public FeedMessage body;

    /** 是否为被转发的原始微博 */
    public int newWeibo;

    public long bodyUserId;

    public String bodyUserName;

    public String media;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(title, flags);
        dest.writeParcelable(body, flags);
        dest.writeInt(newWeibo);
        dest.writeLong(bodyUserId);
        dest.writeString(bodyUserName);
        dest.writeString(media);
    }

    public static final Creator<FeedContent> CREATOR = new Creator<FeedContent>() {
        @Override
        public FeedContent createFromParcel(Parcel in) {
            FeedContent msg = new FeedContent();
            // title and body are read with FeedMessage's loader to match the FeedMessage objects
            // written above; either may come back null.
            msg.title = in.readParcelable(FeedMessage.class.getClassLoader());
            msg.body = in.readParcelable(FeedMessage.class.getClassLoader());
            msg.newWeibo = in.readInt();
            msg.bodyUserId = in.readLong();
            msg.bodyUserName = in.readString();
            msg.media = in.readString();
            return msg;
        }

        @Override
        public FeedContent[] newArray(int size) {
            return new FeedContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
