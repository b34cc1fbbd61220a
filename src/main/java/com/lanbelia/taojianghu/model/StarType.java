package com.lanbelia.taojianghu.model;

/**
 * 热门明星列表项
 * 
 */
public class StarType {

	/** 明星类型id */
	public long _id;

	/** 明星类型名字 */
	public String typeName;

}
