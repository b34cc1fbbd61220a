/*
 * Parcelable model of one feed item (聚话项), holding ids, counters, text and nested FeedContent,
 * Ware, Person and FeedMessage objects so it can be passed between Android components.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the same order and
 * with the same types, because a Parcel stores values by position without names. Adding or
 * reordering a field means changing both methods together. Nested objects are written with
 * writeParcelable, which also records their class name, so the reader passes a class loader to
 * recreate them.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聚话项
 * 
 */
public class Feed implements Parcelable {

    /** 唯一id */
    public long _id;

    public long outId;

    /** 跳转的目标APP id */
    public long appId;

    /** 跳转的目标评论/转发id */
    public long commentId;

    /** 跳转的目标UserId */
    public long feedUserId;

    /** 内容 */
    public FeedContent content;

    /** 时间 */
    public String time;

    /** 评论 */
    public int comment;

    /** 转分 */
    public int transfer;

    /** 来自 */
    public String from;

    /** 区别显示 0：普通聚话，1：天指风云榜，2：聚话会，3：圈子 */
    public int type;

    /** pic */
    public String pic;

    /** pic large */
    public String picl;

    public Ware ware;

    public Person person;

    public FeedMessage commentContent;

    /**
     * Rebuilds a Feed by reading in the sequence writeToParcel used: five longs, content, time,
     * two ints, from, type, pic, picl, then ware, person and commentContent.
     */
    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            Feed msg = new Feed();
            msg._id = in.readLong();
            msg.outId = in.readLong();
            msg.appId = in.readLong();
            msg.commentId = in.readLong();
            msg.feedUserId = in.readLong();
            // Each nested read passes its own class's loader, so the class name stored by
            // writeParcelable can be resolved.
            msg.content = in.readParcelable(FeedContent.class.getClassLoader());
            msg.time = in.readString();
            msg.comment = in.readInt();
            msg.transfer = in.readInt();
            msg.from = in.readString();
            msg.type = in.readInt();
            msg.pic = in.readString();
            msg.picl = in.readString();
            msg.ware = in.readParcelable(Ware.class.getClassLoader());
            msg.person = in.readParcelable(Person.class.getClassLoader());
            msg.commentContent = in.readParcelable(FeedMessage.class.getClassLoader());
            return msg;
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(outId);
        dest.writeLong(appId);
        dest.writeLong(commentId);
        dest.writeLong(feedUserId);
        // Null nested objects are allowed here: writeParcelable writes a null marker, and
        // readParcelable turns it back into null.
        dest.writeParcelable(content, flags);
        dest.writeString(time);
        dest.writeInt(comment);
        dest.writeInt(transfer);
        dest.writeString(from);
        dest.writeInt(type);
        dest.writeString(pic);
        dest.writeString(picl);
        dest.writeParcelable(ware, flags);
        dest.writeParcelable(person, flags);
        dest.writeParcelable(commentContent, flags);
    }
}
