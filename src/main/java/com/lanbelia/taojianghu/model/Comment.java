/*
 * Plain holder of a comment's ids, FeedMessage content, Person and time text.
 */
package com.lanbelia.taojianghu.model;

public class Comment {

	public long _feed_id;

	public long _id;

	public FeedMessage content;

	public long outId;

	public Person person;

	public String time;

}
