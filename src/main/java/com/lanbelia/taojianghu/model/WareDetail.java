package com.lanbelia.taojianghu.model;

/**
 * 商品详细页面
 * 
 */
public class WareDetail extends Ware {

	/** 商品名称 */
	public String mingcheng;

	/** 商品详细 */
	public String content;

	/** 商品原价 */
	public String yuanjia;

	/** 商品当前的的算价和优惠价 */
	public String suanjia;

	/** 商品免费邮费 */
	public String yunfei;

	/** 咨询电话 */
	public String zixun;

	/** 商品剩余数量 */
	public String shuliang;

	/**
	 * Extra fields here are dropped by Ware's parceling.
	 */
	public String miaoshu;

}
