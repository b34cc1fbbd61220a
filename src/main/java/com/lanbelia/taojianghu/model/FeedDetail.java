/*
 * Feed extended with list-end flag, comments and original counts; parceling still covers only
 * Feed's fields.
 */
package com.lanbelia.taojianghu.model;

import java.util.ArrayList;

/**
 * 聚话转发列表项
 * 
 */
public class FeedDetail extends Feed {

	/** 1:到列表底部；0:反之 */
	public int isEnd;

	public ArrayList<Comment> comments;

	public int oriCommentCount;

	public int oriReprintCount;
}
