/*
 * Shared constants: request type codes, request status codes, feed and add-feed kinds, tab
 * positions, and a few URLs, labels and a file path. The request types use the prefixes 0x0001 and
 * 0x1001 and the statuses use 0x0003, so a value from one group never equals a value from another.
 */
package com.lanbelia.taojianghu;

public class Constants {
	// request type
	public static final int TYPE_LOGIN = 0x00010000;
	public static final int TYPE_FEED_LIST = 0x00010001;
	public static final int TYPE_FEED_DETAIL = 0x00010002;
	public static final int TYPE_ICON = 0x00010003;
	public static final int TYPE_FEED_COMMNET = 0x00010004;
	public static final int TYPE_ADD_COMMNET = 0x00010005;
	public static final int TYPE_DELETE_COMMNET = 0x00010007;
	public static final int TYPE_DELETE_FEED = 0x00010008;
	public static final int TYPE_FRIEND_PAGE = 0x00010009;
	public static final int TYPE_FRIEND_LIST = 0x0001000a;
	public static final int TYPE_FRIEND_FUNS = 0x0001000b;
	public static final int TYPE_FRIEND_FOLLOWS = 0x0001000c;
	public static final int TYPE_DEAL_INVITATION = 0x0001000d;
	public static final int TYPE_MESSAGE_PAGE = 0x0001000e;

	/**
	 * Declared apart, but its value 0x00010006 sits between TYPE_ADD_COMMNET and
	 * TYPE_DELETE_COMMNET, so new codes in this group must not reuse it.
	 */
	public static final int TYPE_REPRINT_FEED = 0x00010006;

	/**
	 * Expressed in milliseconds: 1000 * 90 = 90000.
	 */
	public static final long CONNECT_DELAY = 1000 * 90; // 90s

	public static final int TYPE_ANDROID_TAOJIANGHU = 7;
	public static final String CHECK_CODE_PIC_URL = "http://checkcode.taobao.com/auction/checkcode";

	// Request status
	public static final int STATUS_PENDING = 0x00030001;
	public static final int STATUS_SUCCESS = 0x00030002;
	public static final int STATUS_FAIL = 0x00030003;
	public static final int STATUS_CANCELED = 0x00030004;
	public static final int STATUS_ERROR = 0x00030005;

	// Feed type
	public static final int FEED_TYPE_WEIBO = 1;
	public static final int FEED_TYPE_SHARE = 2;

	public static final String FROM_KOUBEI = "来自口碑社区";
	public static final String FROM_ANDROID = "来自Android";
	public static final String FROM_IPHONE = "来自iPhone";
	public static final String REGISTER_SITE = "http://member1.taobao.com/member/newbie.htm";

	/**
	 * Zero-based positions, numbered 0 to 5 in order.
	 */
	public static final int FEATURED_LIST_GUANZHU = 0;
	public static final int FEATURED_LIST_FRIEND = 1;
	public static final int FEATURED_LIST_FANCY = 2;
	public static final int FEATURED_LIST_ADD = 3;
	public static final int FEATURED_LIST_WEIBO = 4;
	public static final int FEATURED_LIST_HOW_TO_BUY = 5;

	/**
	 * Zero-based tab positions, like the DAREN_TAB_ group below.
	 */
	public static final int PERSONAL_TAB_NEW = 0;
	public static final int PERSONAL_TAB_FRIEND = 1;
	public static final int PERSONAL_TAB_MESSAGE = 2;

	/**
	 * Second group of request types; DarenActivity sends TYPE_STAR_TYPE_LIST as the type of its
	 * Request.
	 */
	public static final int TYPE_HOME_PAGE = 0x10010001;
	public static final int TYPE_FOLLOW_SOMEONE = 0x10010002;
	public static final int TYPE_CANCEL_FOLLOW = 0x10010003;
	public static final int TYPE_INVITE_SOMEONE = 0x10010004;
	public static final int TYPE_SOMEONE_FEED_LIST = 0x10010005;
	public static final int TYPE_ADD_BLOG = 0x10010006;
	public static final int TYPE_JU_LIST = 0x10010007;
	public static final int TYPE_JU_DETAIL = 0x10010008;
	public static final int TYPE_JOIN_JU = 0x10010009;
	public static final int TYPE_SHARE_LIST = 0x1001000a;
	public static final int TYPE_STAR_TYPE_LIST = 0x1001000b;
	public static final int TYPE_STAR_LIST = 0x1001000c;
	public static final int TYPE_BAR_INFO = 0x1001000d;
	public static final int TYPE_CHECKCODE_IMAGE = 0x1001000e;

	/**
	 * Numbered from 1, unlike the tab positions, which start at 0.
	 */
	public static final int ADD_FEED_TYPE_COMMON = 1;
	public static final int ADD_FEED_TYPE_REPLY = 2;
	public static final int ADD_FEED_TYPE_TRANSFER = 3;
	public static final int ADD_FEED_TYPE_REPLY_COMMENT = 4;

	public static final int DAREN_TAB_TUANGOU = 0;
	public static final int DAREN_TAB_SHUMA = 1;
	public static final int DAREN_TAB_MEIRONG = 2;
	public static final int DAREN_TAB_JIGOU = 3;
	public static final String TMPFILE_PATH = "/sdcard/tmppic.tmp";
}
