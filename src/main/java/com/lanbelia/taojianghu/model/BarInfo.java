/*
 * Plain data holder: three int counters tagged with a user id.
 */
package com.lanbelia.taojianghu.model;

public class BarInfo {

	/** 收听我的 */
	public int friend;

	/** 聚话 */
	public int ju;

	/** 你有X条新消息 */
	public int message;

	public long userId;

}
