/*
 * Declares the network operations as one-way calls: each takes a Request and returns nothing, so
 * any result or status has to travel back through the Request object itself. init and destroy
 * bracket the service's working life. In the implementation shown, each operation only places the
 * Request on a queue, and a background thread performs the call later.
 */
package com.lanbelia.taojianghu.network;

public interface ITaojianghuService{
	
	/**
	 * The shown implementation calls this from its constructor and ignores it once its worker
	 * threads exist.
	 */
	public void init();
	
	/**
	 * In the shown implementation this stops every worker thread and drops the shared instance.
	 * Later work therefore needs a fresh service from getServiceInstance.
	 */
	public void destroy();
	
	/**
     * 登录服务器
     */
	void loginToServer(Request req);
	
	/**
     * 获取动态列表
     */
	void getFeedList(Request req);
	
	/**
     * 获取动态详情
     */
	void getFeedDetail(Request req);
	
	/**
     * 获取icon图标，包括动态的图标
     */
	void getIcon(Request req);
	
	/**
     * 添加动态评论
     */
	void addFeedComment(Request req);
	
	/**
     * 处理邀请动作
     */
	void dealInvitation(Request req);
	
	/**
     * 删除评论
     */
	void deleteComment(Request req);
	
	/**
     * 删除动态
     */
	void deleteFeed(Request req);
	
	/**
     * 获取动态评论
     */
	public void getFeedComment(Request req);
	
	/**
     * 获取某人的follow列表
     */
	public void getFriendFollows(Request req);
	
	/**
     * 获取某人的fan列表
     */
	public void getFriendFuns(Request req);
	
	/**
     * 获取朋友页面
     */
	public void getFriendPage(Request req);
	
	/**
     * 获取好友列表
     */
	public void getFriendsList(Request req);
	
	/**
     * 获取系统信息
     */
	public void getSystemMessagePage(Request req);
	
	/**
     * 转载动态
     */
	void rePrintFeed(Request req);
	
	/**
     * 发布微博
     */
	void addMicroblog(Request req);
	
	/**
     * 取消关注他人
     */
	void cancelFollowSomeone(Request req);
	
	/**
     * 关注他人
     */
	void followSomeone(Request req);
	
	/**
     * 获取酒吧信息
     */
	void getBarInfo(Request req);
	
	/**
     * 获取首页
     */
	void getHomePage(Request req);
	
	/**
     * 获取聚会详细信息
     */
	void getJuDetail(Request req);
	
	/**
     * 获取聚会列表
     */
	void getJuList(Request req);
	
	/**
     * 获取晒物列表
     */
	void getShareList(Request req);
	
	/**
     * 获取其他用户发表的微博列表
     */
	void getSomeoneFeedsList(Request req);
	
	/**
     * 获取游艺列表
     */
	void getStarList(Request req);
	
	/**
     * 获取游艺类型列表
     */
	void getStarTypeList(Request req);
	
	/**
     * 邀请其他用户参加聚会
     */
	void inviteSomeone(Request req);
	
	/**
     * 参加聚会,报名
     */
	void joinJu(Request req);
	
	/**
     * 获取验证码图片
     */
	void getCheckcodeImage(Request req);

}
