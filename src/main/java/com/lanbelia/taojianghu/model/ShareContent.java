/*
 * Plain holder of a share's item title, media fields, view count and price.
 */
package com.lanbelia.taojianghu.model;

/**
 * @see com.lanbelia.taojianghu.model.Share
 * 
 */
public class ShareContent {

    public String itemTitle;

    public String mediaDesc;

    public String media;

    public String mediaLink;

    public int viewCount;

    public float price;

}
