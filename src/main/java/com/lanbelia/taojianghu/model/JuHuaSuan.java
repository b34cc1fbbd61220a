package com.lanbelia.taojianghu.model;

/**
 * Prices are float, so sums like 0.1 + 0.2 are not exact; round before display.
 */
public class JuHuaSuan {

    /** 唯一标示 */
    public long _id;

    /** 商品ID */
    public long itemId;

    /** 商品名称 */
    public String name;

    /** 商品图标url */
    public String picUrl;

    /** 原价 */
    public float originalPrice;

    /** 活动价格 */
    public float activityPrice;

    /** 已售出的数量 */
    public int hasSell;

    /** 开始时间 */
    public long startTime;

    /** 结束时间 */
    public long endTime;

}
