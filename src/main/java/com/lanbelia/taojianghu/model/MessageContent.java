package com.lanbelia.taojianghu.model;

/**
 * One piece of a SystemMessage; type tells how pro is to be shown.
 */
public class MessageContent {

	/**
	 * type 0 text 1 link 2 unknow
	 */
	public int type;

	public String pro;
}
