/*
 * Plain holder of a system message whose content is an array of MessageContent pieces.
 */
package com.lanbelia.taojianghu.model;

public class SystemMessage {

	public long feedId;

	public long _id;

	public long _user_id;

	public String pic;

	public String name;

	public MessageContent content[];

	public String time;
}
