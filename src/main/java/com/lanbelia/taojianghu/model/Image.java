package com.lanbelia.taojianghu.model;

import android.graphics.drawable.Drawable;

/**
 * 多张图片模型
 * 
 */
public class Image {
    /** id */
    public long _id;

    /** url，用来加载图片 */
    public String url;

    /** drawable实体，用来把图标一次性加载到内存中 */
    public Drawable icon;

    /**
     * 附加对象，可以用来存放与图片相关的其他对象<br>
     * 比如说和活动相关的active
     */
    public Object data;
}
