/*
 * Plain holder of four public int fields, with no behavior of its own.
 */
package com.lanbelia.taojianghu.network;

public class AssetListRequest {
	public int size;
	public int start;
	public int type;
	public int _id;
}
