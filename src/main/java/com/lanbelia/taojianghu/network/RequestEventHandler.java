/*
 * A worker thread that repeatedly takes Requests from the one service queue selected by its id,
 * and carries each out through the service agent according to the Request's type. Each case reads
 * the Request's data as an Object[] whose order and element types are fixed per type. It calls the
 * matching agent method, then sets a status and notifies the Request's observers with the outcome,
 * all on this worker thread. A SocketException always becomes STATUS_ERROR. An object-returning
 * call that yields null usually becomes STATUS_FAIL. A boolean-returning call that completes is
 * always STATUS_SUCCESS, whatever the boolean says.
 */
package com.lanbelia.taojianghu.network;

import android.net.Uri;

import com.lanbelia.taojianghu.Constants;
import com.lanbelia.taojianghu.model.BarInfo;
import com.lanbelia.taojianghu.model.BooleanResult;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedDetail;
import com.lanbelia.taojianghu.model.FriendInfo;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.model.JuHuaSuan;
import com.lanbelia.taojianghu.model.JuHuaSuanDetail;
import com.lanbelia.taojianghu.model.LoginResult;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.model.Share;
import com.lanbelia.taojianghu.model.Star;
import com.lanbelia.taojianghu.model.StarType;
import com.lanbelia.taojianghu.model.SystemMessage;

import java.net.SocketException;
import java.util.ArrayList;

public class RequestEventHandler extends Thread {
	private TaojianghuService service = null;
	/**
	 * Fetched once from the service at construction and shared by all four workers.
	 */
	private TaojianghuServiceAgent agent = null;

	// 对应的请求队列编号
	private int threadID = 0;
	/**
	 * Cleared by the service's destroy. The loop reads it only between requests.
	 */
	public boolean running = true;

	public RequestEventHandler(TaojianghuService service, int id) {
		this.service = service;
		this.agent = service.getServiceAgent();
		this.threadID = id;
	}
	
	// 状态：STATUS_SUCCESS 成功，STATUS_FAIL 失败，STATUS_ERROR 网络错误
	@Override
	public void run() {
		// The loop ends only when running is false at the top of a turn. destroy also interrupts
		// the thread so a worker blocked in popRequest reaches this check.
		while(running) {
			Request req = null;
			try {
				// Blocks until the queue chosen by threadID holds an item.
				req = (Request) service.popRequest(threadID);
			} catch (InterruptedException e1) {
				// An interrupt lands here, leaving req null so the loop returns to the running
				// check.
				e1.printStackTrace();
			}
			// req is also null if a null item was queued; such an item is skipped.
			if (req == null) {
				continue;
			}
			
			Object[] obj = null;
			// Declared inside the loop, so it starts as false for every request. When an agent
			// call throws, it is still false, and the boolean cases that notify with result on
			// error send false.
			boolean result = false;
			// There is no default case, so a type that matches no case is dropped: no status is
			// set and no observer is told. Only SocketException is caught in each case. A data
			// array that is too short or holds other types throws out of run and ends this thread.
			switch (req.getType()) {
			case Constants.TYPE_LOGIN:
				//服务器登录
				obj = (Object[]) req.getData();
				try {
					LoginResult loginResult = agent.loginToServer(
							(String) obj[0], (String) obj[1], (String) obj[2]);
					// A null login result is treated as a network failure, giving STATUS_ERROR rather
					// than STATUS_FAIL.
					if (loginResult == null) {
						throw new SocketException();
					}
					//判断是否登录成功，如果不成功，返回错误信息
					// Server-side rejection is STATUS_FAIL, but observers still receive the LoginResult
					// so they can show its message.
					req.setStatus(loginResult.success ? Constants.STATUS_SUCCESS : Constants.STATUS_FAIL);
					req.notifyObservers(loginResult);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FEED_LIST:
				//获取feed列表
				try {
					// This case reads no data from the Request.
					ArrayList<Feed> feedList = agent.getFeedList();
					// Only null counts as failure; an empty list is still STATUS_SUCCESS.
					req.setStatus(feedList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(feedList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FEED_DETAIL:
				//获取feed详情
				obj = (Object[]) req.getData();
				try {
					FeedDetail feedDetail = 
							agent.getFeedDetail((Long)obj[0]);
					req.setStatus(feedDetail == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(feedDetail);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_ICON:
				//获取icon数据，可以为不同的user和feed
				obj = (Object[]) req.getData();
				try {
					// The third element is optional; a two-element array passes null data.
					Object data = obj.length > 2 ? obj[2] : null; 
					Image image = agent.getIcon((Long)obj[0], (String)obj[1], 
							data);
					// There is no null check here, so a completed call reports STATUS_SUCCESS even
					// when image is null.
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(image);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FEED_COMMNET:
				//获取动态的评论
				obj = (Object[]) req.getData();
				try {
					FeedDetail feedDetail
					 = agent.getFeedComment((Long)obj[0], (Integer)obj[1]);
					req.setStatus(feedDetail == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(feedDetail);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_ADD_COMMNET:
				//添加动态评论
				obj = (Object[]) req.getData();
				try {
					// Expects seven elements in this order: Long, String, Long, Long, Long,
					// String, Integer. The returned boolean is autoboxed as the observer payload,
					// and the status does not depend on its value.
					result = agent.addFeedComment((Long)obj[0], (String)obj[1], 
							(Long)obj[2], (Long)obj[3], (Long)obj[4], (String)obj[5], (Integer)obj[6]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					// Sends false outright, which is the same value result holds after a failed
					// call.
					req.notifyObservers(false);
				}
				break;
				
			case Constants.TYPE_REPRINT_FEED:
				//转载动态
				obj = (Object[]) req.getData();
				// Expects {Long, String, Long, Long, Integer, Integer}.
				try {
					result = agent.rePrintFeed((Long)obj[0], 
							(String)obj[1], (Long)obj[2], 
							(Long)obj[3], 
							(Integer)obj[4], (Integer)obj[5]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					// The assignment never completed, so result is still false and observers
					// receive false.
					req.notifyObservers(result);
				}
				break;
				
			case Constants.TYPE_DELETE_COMMNET:
				//删除评论
				obj = (Object[]) req.getData();
				try {
					// Expects four Longs.
					result = agent.deleteComment((Long)obj[0], 
							(Long)obj[1], (Long)obj[2], (Long)obj[3]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(result);
				}
				break;
				
			case Constants.TYPE_DELETE_FEED:
				//删除动态
				obj = (Object[]) req.getData();
				try {
					// Expects {Long}. A false return from the agent still arrives with
					// STATUS_SUCCESS.
					result = agent.deleteFeed((Long)obj[0]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(result);
				}
				break;
				
			case Constants.TYPE_FRIEND_PAGE:
				//获取好友信息
				try {
					// Needs no data. A null FriendInfo is STATUS_FAIL.
					FriendInfo friendInfo = agent.getFriendPage();
					req.setStatus(friendInfo == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(friendInfo);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FRIEND_LIST:
				//获取friend列表
				try {
					// The data is read inside the try, but a failed cast is not a SocketException,
					// so this catch does not handle it.
					obj = (Object[]) req.getData();
					ArrayList<Person> personList = 
							agent.getFriendList((Long)obj[0], (Integer)obj[1]);
					req.setStatus(personList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(personList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FRIEND_FUNS:
				//获取某人的fan列表
				try {
					obj = (Object[]) req.getData();
					// Same {Long, Integer} layout as the friend list; only the agent method
					// differs.
					ArrayList<Person> personList = 
							agent.getFriendFans((Long)obj[0], (Integer)obj[1]);
					req.setStatus(personList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(personList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FRIEND_FOLLOWS:
				//获取某人的follow列表
				try {
					obj = (Object[]) req.getData();
					// Same {Long, Integer} layout again.
					ArrayList<Person> personList = 
							agent.getFriendFollows((Long)obj[0], (Integer)obj[1]);
					req.setStatus(personList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(personList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_DEAL_INVITATION:
				//处理邀请动作
				try {
					obj = (Object[]) req.getData();
					BooleanResult booleanResult = 
							agent.dealInvitation((Long)obj[0], 
									(Long)obj[1], (String)obj[2], (Integer)obj[3], (Integer)obj[4]);
					// The BooleanResult may be null; the status is STATUS_SUCCESS either way.
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(booleanResult);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_MESSAGE_PAGE:
				//获取系统信息列表
				try {
					// Needs no data. A null list is STATUS_FAIL, while an empty one is
					// STATUS_SUCCESS.
					ArrayList<SystemMessage> messageList = agent.getSystemMessagePage();
					req.setStatus(messageList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(messageList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_HOME_PAGE:
				//获取首页
				try {
					obj = (Object[]) req.getData();
					FriendInfo friendInfo = 
							agent.getHomePage((Long)obj[0]);
					req.setStatus(friendInfo == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(friendInfo);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_FOLLOW_SOMEONE:
				//关注他人
				try {
					obj = (Object[]) req.getData();
					// The caller's data is optional; a one-element array sends null.
					Object data = obj.length > 1 ? obj[1] : null;
					BooleanResult booleanResult = 
							agent.followSomeone((Long)obj[0], data);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(booleanResult);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_CANCEL_FOLLOW:
				//取消关注他人
				try {
					obj = (Object[]) req.getData();
					// The same optional second element as the follow case, so either a one- or
					// two-element array works.
					Object data = obj.length > 1 ? obj[1] : null;
					BooleanResult booleanResult = 
							agent.cancelFollowSomeone((Long)obj[0], data);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(booleanResult);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_INVITE_SOMEONE:
				//邀请其他用户参加聚会
				obj = (Object[]) req.getData();
				try {
					// Expects {Long}. Only a SocketException makes this anything but
					// STATUS_SUCCESS.
					result = agent.inviteSomeone((Long)obj[0]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(result);
				}
				break;
				
			case Constants.TYPE_SOMEONE_FEED_LIST:
				//获取其他用户发表的微博列表
				obj = (Object[]) req.getData();
				try {
					// Expects {Long}. The null check follows the same rule as the plain feed list.
					ArrayList<Feed> feedList = agent.getSomeoneFeedsList((Long)obj[0]);
					req.setStatus(feedList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(feedList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_ADD_BLOG:
				//发布微博文章
				obj = (Object[]) req.getData();
				try {
					// Expects {String, android.net.Uri}.
					result = agent.addMicroblog((String)obj[0], (Uri)obj[1]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(result);
				}
				break;
				
			case Constants.TYPE_JU_LIST:
				//获取聚会列表
				try {
					// Needs no data.
					ArrayList<JuHuaSuan> juList = agent.getJuList();
					req.setStatus(juList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(juList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_JU_DETAIL:
				//获取聚会详细信息
				obj = (Object[]) req.getData();
				try {
					JuHuaSuanDetail juhuasuanDetail = 
							agent.getJuDetail((Long)obj[0]);
					req.setStatus(juhuasuanDetail == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(juhuasuanDetail);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_JOIN_JU:
				//参加聚会,报名
				obj = (Object[]) req.getData();
				try {
					// Expects {Long}. On error, observers get false from the untouched result.
					result = agent.joinJu((Long)obj[0]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(result);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(result);
				}
				break;
				
			case Constants.TYPE_SHARE_LIST:
				//获取晒物列表
				try {
					// Needs no data, like the other plain list fetches.
					ArrayList<Share> shareList = agent.getShareList();
					req.setStatus(shareList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(shareList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_STAR_TYPE_LIST:
				//获取游艺类型列表
				try {
					ArrayList<StarType> typeList = agent.getStarTypeList();
					req.setStatus(typeList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(typeList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_STAR_LIST:
				//获取游艺列表
				obj = (Object[]) req.getData();
				try {
					// Expects {Long, Integer}.
					ArrayList<Star> starList = agent.getStarList((Long)obj[0], (Integer)obj[1]);
					req.setStatus(starList == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(starList);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_BAR_INFO:
				//获取酒吧信息
				try {
					// Needs no data. A null BarInfo is STATUS_FAIL.
					BarInfo barInfo = agent.getBarInfo();
					req.setStatus(barInfo == null ? Constants.STATUS_FAIL : Constants.STATUS_SUCCESS);
					req.notifyObservers(barInfo);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
				
			case Constants.TYPE_CHECKCODE_IMAGE:
				//获取验证码图片
				obj = (Object[]) req.getData();
				try {
					// Like getIcon, a completed call is always STATUS_SUCCESS, even when no image comes
					// back.
					Image image = agent.getCheckcodeImage((Long)obj[0], (String)obj[1]);
					req.setStatus(Constants.STATUS_SUCCESS);
					req.notifyObservers(image);
				} catch (SocketException se) {
					req.setStatus(Constants.STATUS_ERROR);
					req.notifyObservers(null);
				}
				break;
			}
		}
	}
}
