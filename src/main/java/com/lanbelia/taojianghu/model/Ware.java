/*
 * Parcelable product model: id, title, price both as display strings and as a float, stock count,
 * remaining time, status, purchase state, picture, description and media address. The writer and
 * the CREATOR handle twelve values in one fixed order.
 */
package com.lanbelia.taojianghu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品页面
 * 
 */
public class Ware implements Parcelable {

    /** 商品id */
    public long _id;

    /** 商品标题 */
    public String title;

    /** 产品活动价 */
    public String priceString;

    /** 商品剩余数量 */
    public int count;

    /** 数值形式的活动价 */
    public float price;

    /** 剩余时间 */
    public long remainingTime = 0;

    /** 原价 */
    public String originalPriceString;

    /**
     * 0 正常(还可以购买)<br>
     * 1 已售完<br>
     * 2 已结束
     */
    public int status = 0;

    /**
     * 0 已购买<br>
     * 1 未购买<br>
     * 3 已领取
     */
    public int buyed;

    /** 商品图片 */
    public String pic;

    /** 商品描述 */
    public String desc;

    /** 视频地址 */
    public String mediaUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The display strings and the float price are separate fields, and nothing here derives one
     * from the other. Subclasses that add fields, such as WareDetail, inherit this writer and so
     * parcel only these twelve values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(title);
        dest.writeString(priceString);
        dest.writeInt(count);
        dest.writeFloat(price);
        dest.writeLong(remainingTime);
        dest.writeString(originalPriceString);
        dest.writeInt(status);
        dest.writeInt(buyed);
        dest.writeString(pic);
        dest.writeString(desc);
        dest.writeString(mediaUrl);
    }

    /**
     * Reads back in write order. status and remainingTime start at 0 from new Ware() but are
     * overwritten by the parceled values.
     */
    public static final Creator<Ware> CREATOR = new Creator<Ware>() {
        @Override
        public Ware createFromParcel(Parcel in) {
            Ware ware = new Ware();
            ware._id = in.readLong();
            ware.title = in.readString();
            ware.priceString = in.readString();
            ware.count = in.readInt();
            // readFloat must pair with writeFloat at the same position; reading it as an int or a
            // long would shift every later field.
            ware.price = in.readFloat();
            ware.remainingTime = in.readLong();
            ware.originalPriceString = in.readString();
            ware.status = in.readInt();
            ware.buyed = in.readInt();
            ware.pic = in.readString();
            ware.desc = in.readString();
            ware.mediaUrl = in.readString();
            return ware;
        }

        @Override
        public Ware[] newArray(int size) {
            return new Ware[size];
        }
    };
}
