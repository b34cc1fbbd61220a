/*
 * Plain holder of a user's share: ids, type, ShareContent, counts, Person, time and pictures.
 */
package com.lanbelia.taojianghu.model;

/**
 * 用户自己的分享
 * 
 */
public class Share {

	public long _id;

	public long outId;

	public long feedId;

	public int type;

	public ShareContent content;

	public String time;

	public String actFrom;

	public int rePrintCount;

	public int commentCount;

	public Person person;

	public String pic;

	public String picl;

}
