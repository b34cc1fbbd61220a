/*
 * Home-screen unread entry: name, count and id, visible by default, with an optional reddish
 * background.
 */
package com.lanbelia.taojianghu.model;

/**
 * 首页我的好友等未读项
 * 
 */
public class MyFriendItem {

	public String name;

	public int count;

	public long _id;

	public boolean visibile = true;

	/** 设置黄颜色偏红背景 */
	public boolean redBkg;
}
