package com.lanbelia.taojianghu.model;

/**
 * 好友信息
 * 
 */
public class FriendPageInfo {

	/** 是否加为好友 */
	public boolean isFriend;

	/** 是否关注 */
	public boolean isFollow;

	/** 粉丝数 */
	public int fancies;

	/** 好友个数 */
	public int friends;

	/** 关注数 */
	public int follows;

	/**
	 * 信誉度（如果有信誉度功能的话） 暂定酒杯（创建聚话消息）数
	 */
	public int credit;

	/** 私密的边界 0，不私密，1私密好友，2，全部，私密 */
	public int privancy;

	/**
	 * Plain holder with no Parcelable support; booleans here replace FriendInfo's int flags.
	 */
	public long _id;

	/** 如果私密的话给一句的话 */
	public String content;

	public int addFriendable;

	public Person person;

	public String privacyContent;

}
