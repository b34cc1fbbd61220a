package com.lanbelia.taojianghu.model;

/**
 * 所有明星列表显示项
 * 
 */
public class Star {

	/** 明星id */
	public long _id;

	/** 明星图片icon 160*160 */
	public Person person;

	/** 明星名字 */
	public String desc;

	/** 粉丝数 */
	public int fans;

	/** 0 正常状态，1 结束邀请 2，关注中,3，未关注，4，无法关注 */
	public int isEnd;

	/** true 已关注，false未关注 */
	public boolean isFollow;
}
