/*
 * Converts server replies into the app's model objects: one method maps a plain-text login reply
 * to a LoginResult, and the rest parse JSON strings with org.json. Most JSON parsers first read
 * result.returnCode and stop when it is not 0, then copy fixed keys into new model instances. Rich
 * text in feeds and comments becomes a singly linked chain of FeedMessage nodes, each filled by
 * initTitleObject. Every JSON parser catches JSONException itself, so a missing or mistyped key
 * ends parsing early and the caller gets whatever was built up to that point. All methods are
 * static and share no state.
 */
package com.lanbelia.taojianghu.json;

import android.content.Context;

import com.lanbelia.taojianghu.Constants;
import com.lanbelia.taojianghu.R;
import com.lanbelia.taojianghu.model.BarInfo;
import com.lanbelia.taojianghu.model.Comment;
import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedContent;
import com.lanbelia.taojianghu.model.FeedDetail;
import com.lanbelia.taojianghu.model.FeedMessage;
import com.lanbelia.taojianghu.model.FriendInfo;
import com.lanbelia.taojianghu.model.InviteMeUser;
import com.lanbelia.taojianghu.model.JuHuaSuan;
import com.lanbelia.taojianghu.model.JuHuaSuanDetail;
import com.lanbelia.taojianghu.model.LoginResult;
import com.lanbelia.taojianghu.model.MessageContent;
import com.lanbelia.taojianghu.model.Person;
import com.lanbelia.taojianghu.model.Share;
import com.lanbelia.taojianghu.model.ShareContent;
import com.lanbelia.taojianghu.model.Star;
import com.lanbelia.taojianghu.model.StarType;
import com.lanbelia.taojianghu.model.SystemMessage;
import com.lanbelia.taojianghu.model.Ware;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static parsing methods only; nothing is kept between calls, so methods can be called
 * in any order.
 */
public class JsonUtils {

	/**
	 * 获得登录结果
	 */
	public static LoginResult getLoginResult(Context context, String firstLine) {
		// Both flags start false, so each failure branch only has to set description; only the
		// exact reply "ok" (in any case) sets success.
		LoginResult loginResult = new LoginResult();
		loginResult.success = false;
		loginResult.badPassword = false;
		// A null first line means no reply was read, which is reported as a network error.
		if (firstLine == null) {
			loginResult.description = context
					.getString(R.string.network_error_msg);
		} else {
			// Matching is by case-insensitive prefix: "FAIL|501" becomes "fail|501", which starts
			// with "fail|5" and so reports a missing account, while "fail|3501" cannot match that
			// first prefix because its digit after the bar is 3.
			String lowerLine = firstLine.toLowerCase();
			if (lowerLine.startsWith("fail|5")) {
				loginResult.description = context
						.getString(R.string.account_not_exist);
			} else if (lowerLine.startsWith("fail|3501")) {
				loginResult.description = context
						.getString(R.string.wrong_password);
				// badPassword lets callers tell a wrong password apart from the other failures,
				// which all share success == false.
				loginResult.badPassword = true;
			} else if (lowerLine.equals("ok")) {
				loginResult.success = true;
				loginResult.description = "";
			} else {
				// Unrecognised replies are shown as they came, using the original casing rather
				// than lowerLine.
				loginResult.description = firstLine;
			}
		}
		return loginResult;
	}

	/**
	 * Returns true only when result.returnCode is 0; malformed JSON, a missing "result" or
	 * "returnCode", or any other code gives false.
	 */
	public static boolean getResponseStatus(String szJson) {
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
			if (jsonObjectResult != null) {
				int retStatus = jsonObjectResult.getInt("returnCode");
				if (retStatus == 0)
					return true;
				else
					return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Parses a page of feeds. Unlike the other list parsers here, a non-zero returnCode gives an
	 * empty list rather than null.
	 */
	public static ArrayList<Feed> getFeedObject(String szJson) {
		ArrayList<Feed> feeds = new ArrayList<Feed>();

		try {
			JSONObject jsonObject = new JSONObject(szJson);
			// getJSONObject throws JSONException when "result" is absent, so such a reply lands in
			// the catch and the empty list is returned.
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return feeds;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("feed");
			int length = jsonArray.length();
			// Entries are appended in array order; if entry i throws, entries 0 to i-1 stay in the
			// list and the remaining ones are skipped.
			for (int i = 0; i < length; i++) {
				JSONObject jsonFeed = jsonArray.getJSONObject(i);
				Feed feed = new Feed();
				// feedId and content are required keys; a missing one ends the loop at this entry.
				feed._id = jsonFeed.getLong("feedId");
				feed.content = new FeedContent();
				JSONObject jsonContent = jsonFeed
						.getJSONObject("content");
				feed.type = jsonFeed.getInt("type");
				// FEED_TYPE_WEIBO entries carry rich text in "title" and "body"; every other type
				// is read as a Ware with price and media fields.
				if (feed.type == Constants.FEED_TYPE_WEIBO && jsonContent != null) {
					// title is allocated before the array is checked, so a weibo feed always has
					// at least one title node, empty if the array is empty; a missing "title" key
					// throws and drops this and all later feeds.
					feed.content.title = new FeedMessage();
					JSONArray jsonTitleArray = jsonContent.getJSONArray("title");
					if (jsonTitleArray != null && jsonTitleArray.length() > 0) {
						FeedMessage currentTitle = feed.content.title;
						// Builds the chain in place: fill the current node, then, except after the
						// last element, hang a fresh node on next and move to it. For 3 elements
						// this fills nodes 0, 1 and 2 and creates exactly two extra nodes, leaving
						// next of the last node untouched.
						for (int j = 0; j < jsonTitleArray.length(); j++) {
							JSONObject jsonTitle = jsonTitleArray
									.getJSONObject(j);
							initTitleObject(jsonTitle, currentTitle);
							if (j < jsonTitleArray.length() - 1) {
								FeedMessage tmpTitle = currentTitle;
								currentTitle = new FeedMessage();
								tmpTitle.next = currentTitle;
							}
						}
					}
					// optJSONArray returns null for a missing or non-array "body", so body just
					// stays unset instead of aborting the feed.
					JSONArray jsonBodyArray = jsonContent.optJSONArray("body");
					if (jsonBodyArray != null && jsonBodyArray.length() > 0) {
						feed.content.body = new FeedMessage();
						FeedMessage currentTitle = feed.content.body;
						for (int j = 0; j < jsonBodyArray.length(); j++) {
							JSONObject jsonBody = jsonBodyArray
									.getJSONObject(j);
							initTitleObject(jsonBody, currentTitle);
							if (j < jsonBodyArray.length() - 1) {
								FeedMessage tmpTitle = currentTitle;
								currentTitle = new FeedMessage();
								tmpTitle.next = currentTitle;
							}
						}
					}
				}else{
					if (jsonContent != null) {
						feed.ware = new Ware();
						feed.ware.title = jsonContent
								.getString("itemTitle");
						feed.ware.price = (float) jsonContent
								.getDouble("price");
						// Text form of the float price, e.g. 12.5 becomes "12.5"; only this list
						// parser fills priceString.
						feed.ware.priceString = feed.ware.price + "";
						feed.ware.desc = jsonContent
								.getString("mediaDesc");
						feed.ware.pic = jsonContent
								.getString("media");
						feed.ware.count = jsonContent
								.getInt("viewCount");
						feed.ware.mediaUrl = jsonContent
								.getString("mediaLink");
					}
				}
				// These optional content fields are read for both feed types and fall back to 0 or
				// "" when absent.
				feed.content.newWeibo = jsonContent.optInt("n");
				feed.content.bodyUserId = jsonContent.optLong("bodyUserId");
				feed.content.bodyUserName = jsonContent.optString("bodyUserName");
				feed.content.media = jsonContent.optString("media");
				// Counters and metadata are required keys; any missing one throws and stops the
				// whole list at this entry.
				feed.transfer = jsonFeed.getInt("rePrintCount");
				feed.comment = jsonFeed.getInt("commentCount");
				feed.time = jsonFeed.getString("time");
				// Reads the same type value already stored before the branch, so the branch taken
				// above still matches.
				feed.type = jsonFeed.getInt("type");
				feed.from = jsonFeed.getString("actFrom");
				feed.pic = jsonFeed.getString("pic");
				feed.picl = jsonFeed.optString("picl");
				feed.outId = jsonFeed.getLong("outId");
				feed.appId = jsonFeed.getLong("appId");
				// A missing "user" object throws rather than leaving person unset; nick and sex
				// are optional, the other user fields are required.
				JSONObject jsonPerson = jsonFeed
						.getJSONObject("user");
				if (jsonPerson != null) {
					feed.person = new Person();
					feed.person._id = jsonPerson
							.getLong("userId");
					feed.person.name = jsonPerson
							.getString("name");
					feed.person.nick = jsonPerson
							.optString("nick");
					feed.person.sex = jsonPerson
							.optInt("sex");
					feed.person.pic = jsonPerson
							.getString("pic");
					feed.person.isStar = jsonPerson
							.getInt("isStar");
					feed.person.weibo = jsonPerson
							.getString("weibo");
				}
				feeds.add(feed);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	/**
	 * Parses one feed plus its first page of comments. A non-zero returnCode returns null; a
	 * JSONException returns the partly filled FeedDetail, whose comments list is still unset if
	 * the failure came before it was created.
	 */
	public static FeedDetail getFeedDetail(String szJson) {
		FeedDetail feed = new FeedDetail();

		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONObject jsonFeed = jsonObject.getJSONObject("feed");
			if (jsonFeed != null) {
				feed._id = jsonFeed.getLong("feedId");
				feed.content = new FeedContent();
				JSONObject jsonContent = jsonFeed
						.getJSONObject("content");
				feed.type = jsonFeed.getInt("type");
				// Same weibo-versus-ware split as in getFeedObject, except that priceString is not
				// filled here.
				if (feed.type == Constants.FEED_TYPE_WEIBO && jsonContent != null) {
					feed.content.title = new FeedMessage();
					JSONArray jsonTitleArray = jsonContent.getJSONArray("title");
					if (jsonTitleArray != null && jsonTitleArray.length() > 0) {
						FeedMessage currentTitle = feed.content.title;
						// Same linking scheme as the list parser: one node per array element,
						// joined through next.
						for (int j = 0; j < jsonTitleArray.length(); j++) {
							JSONObject jsonTitle = jsonTitleArray
									.getJSONObject(j);
							initTitleObject(jsonTitle, currentTitle);
							if (j < jsonTitleArray.length() - 1) {
								FeedMessage tmpTitle = currentTitle;
								currentTitle = new FeedMessage();
								tmpTitle.next = currentTitle;
							}
						}
					}
					JSONArray jsonBodyArray = jsonContent.optJSONArray("body");
					if (jsonBodyArray != null && jsonBodyArray.length() > 0) {
						feed.content.body = new FeedMessage();
						FeedMessage currentTitle = feed.content.body;
						for (int j = 0; j < jsonBodyArray.length(); j++) {
							JSONObject jsonBody = jsonBodyArray
									.getJSONObject(j);
							initTitleObject(jsonBody, currentTitle);
							if (j < jsonBodyArray.length() - 1) {
								FeedMessage tmpTitle = currentTitle;
								currentTitle = new FeedMessage();
								tmpTitle.next = currentTitle;
							}
						}
					}
				}else{
					if (jsonContent != null) {
						feed.ware = new Ware();
						feed.ware.title = jsonContent
								.getString("itemTitle");
						feed.ware.price = (float) jsonContent
								.getDouble("price");
						feed.ware.desc = jsonContent
								.getString("mediaDesc");
						feed.ware.pic = jsonContent
								.getString("media");
						feed.ware.count = jsonContent
								.getInt("viewCount");
						feed.ware.mediaUrl = jsonContent
								.getString("mediaLink");
					}
				}
				feed.content.newWeibo = jsonContent.optInt("n");
				feed.content.bodyUserId = jsonContent.optLong("bodyUserId");
				feed.content.bodyUserName = jsonContent.optString("bodyUserName");
				feed.content.media = jsonContent.optString("media");
				feed.transfer = jsonFeed.getInt("rePrintCount");
				feed.comment = jsonFeed.getInt("commentCount");
				feed.time = jsonFeed.getString("time");
				feed.from = jsonFeed.getString("actFrom");
				feed.pic = jsonFeed.getString("pic");
				feed.picl = jsonFeed.optString("picl");
				feed.outId = jsonFeed.getLong("outId");
				feed.appId = jsonFeed.getLong("appId");
				JSONObject jsonPerson = jsonFeed
						.getJSONObject("user");
				if (jsonPerson != null) {
					feed.person = new Person();
					feed.person._id = jsonPerson
							.getLong("userId");
					feed.person.nick = jsonPerson
							.optString("nick");
					feed.person.sex = jsonPerson
							.optInt("sex");
					feed.person.name = jsonPerson
							.getString("name");
					feed.person.pic = jsonPerson
							.getString("pic");
					feed.person.isStar = jsonPerson
							.getInt("isStar");
					feed.person.weibo = jsonPerson
							.getString("weibo");
				}
			}
			// "comment" and "isEnd" are read before the list is created, so if either key is
			// missing, comments stays unset.
			JSONArray jsonArray = jsonObject.getJSONArray("comment");
			feed.isEnd = jsonObject.getInt("isEnd");
			feed.comments = new ArrayList<Comment>();
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonComment = jsonArray.getJSONObject(i);
				Comment comment = new Comment();
				comment._id = jsonComment
						.getLong("commentId");
				comment._feed_id = jsonComment
						.getLong("feedId");
				comment.outId = jsonComment.getLong("outId");
				comment.content = new FeedMessage();
				// Comment text reuses the FeedMessage chain; comment.content is always allocated,
				// so an absent or empty "content" array yields one empty node.
				JSONArray jsonBodyArray = jsonComment.optJSONArray("content");
				if (jsonBodyArray != null && jsonBodyArray.length() > 0) {
					FeedMessage currentTitle = comment.content;
					for (int j = 0; j < jsonBodyArray.length(); j++) {
						JSONObject jsonBody = jsonBodyArray.getJSONObject(j);
						initTitleObject(jsonBody, currentTitle);
						if (j < jsonBodyArray.length() - 1) {
							FeedMessage tmpTitle = currentTitle;
							currentTitle = new FeedMessage();
							tmpTitle.next = currentTitle;
						}
					}
				}
				comment.time = jsonComment.getString("time");
				JSONObject jsonPerson = jsonComment
						.getJSONObject("user");
				// sex is not read for comment authors in this method, while getFeedComment does
				// read it.
				if (jsonPerson != null) {
					comment.person = new Person();
					comment.person._id = jsonPerson
							.getLong("userId");
					comment.person.nick = jsonPerson
							.optString("nick");
					comment.person.name = jsonPerson
							.getString("name");
					comment.person.pic = jsonPerson
							.getString("pic");
					comment.person.isStar = jsonPerson
							.getInt("isStar");
					comment.person.weibo = jsonPerson
							.getString("weibo");
				}
				feed.comments.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feed;
	}

	private static void initTitleObject(JSONObject jsonTitle,
			FeedMessage currentTitle) {
		// Exceptions are swallowed silently, so a bad segment leaves the node partly filled, e.g.
		// type set but no user fields, and the caller still links further nodes after it.
		try {
			currentTitle.type = jsonTitle
					.getInt("type");
			// type 2 is plain text; anything else refers to a user
			if (currentTitle.type == 2) {
				currentTitle.content = jsonTitle
						.getString("pro1");
			} else {
				currentTitle.userNick = jsonTitle
						.getString("pro1");
				currentTitle.userName = jsonTitle
						.getString("pro2");
				currentTitle.userId = jsonTitle
						.getLong("pro3");
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Parses a further page of comments. comments is created before parsing, so any non-null
	 * result has a list, possibly empty; a non-zero returnCode returns null.
	 */
	public static FeedDetail getFeedComment(String szJson) {
		FeedDetail feed = new FeedDetail();
		feed.comments = new ArrayList<Comment>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			// isEnd is read before the array; the per-comment layout matches getFeedDetail, and
			// here comment authors also get sex.
			feed.isEnd = jsonObject.getInt("isEnd");
			JSONArray jsonArray = jsonObject.getJSONArray("comment");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonComment = jsonArray.getJSONObject(i);
				Comment comment = new Comment();
				comment._id = jsonComment
						.getLong("commentId");
				comment._feed_id = jsonComment
						.getLong("feedId");
				comment.outId = jsonComment.getLong("outId");
				comment.content = new FeedMessage();
				JSONArray jsonBodyArray = jsonComment.optJSONArray("content");
				if (jsonBodyArray != null && jsonBodyArray.length() > 0) {
					FeedMessage currentTitle = comment.content;
					for (int j = 0; j < jsonBodyArray.length(); j++) {
						JSONObject jsonBody = jsonBodyArray.getJSONObject(j);
						initTitleObject(jsonBody, currentTitle);
						if (j < jsonBodyArray.length() - 1) {
							FeedMessage tmpTitle = currentTitle;
							currentTitle = new FeedMessage();
							tmpTitle.next = currentTitle;
						}
					}
				}
				comment.time = jsonComment.getString("time");
				JSONObject jsonPerson = jsonComment
						.getJSONObject("user");
				if (jsonPerson != null) {
					comment.person = new Person();
					comment.person._id = jsonPerson
							.getLong("userId");
					comment.person.nick = jsonPerson
							.optString("nick");
					comment.person.sex = jsonPerson
							.optInt("sex");
					comment.person.name = jsonPerson
							.getString("name");
					comment.person.pic = jsonPerson
							.getString("pic");
					comment.person.isStar = jsonPerson
							.getInt("isStar");
					comment.person.weibo = jsonPerson
							.getString("weibo");
				}
				feed.comments.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feed;
	}

	/**
	 * Parses the friend summary: counts plus pending invitations. A non-zero returnCode gives
	 * null; a parse error returns the counts read so far.
	 */
	public static FriendInfo getFriendPage(String szJson) {
		FriendInfo friendInfo = new FriendInfo();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			// Server keys differ from field names: "fans" goes to fancies here, and for each
			// invite "funs" goes to fancies.
			friendInfo.fancies = jsonObject.getInt("fans");
			friendInfo.follows = jsonObject.getInt("follow");
			friendInfo.friends = jsonObject.getInt("friends");
			friendInfo.unread = jsonObject.getInt("unread");
			JSONArray jsonArray = jsonObject.getJSONArray("invites");
			int length = jsonArray.length();
			// users is assigned only when at least one invitation exists, so an empty "invites"
			// array leaves it at its initial value.
			if (length > 0) {
				ArrayList<InviteMeUser> userList = new ArrayList<InviteMeUser>();
				for (int i = 0; i < length; i++) {
					JSONObject jsonUser = jsonArray.getJSONObject(i);
					InviteMeUser user = new InviteMeUser();
					user._id = jsonUser.getLong("msgId");
					user._user_id = jsonUser
							.getLong("userId");
					user.name = jsonUser.getString("name");
					user.pic = jsonUser.getString("pic");
					user.weibo = jsonUser
							.getString("weibo");
					user.fancies = jsonUser
							.getInt("funs");
					user.invitekey = jsonUser
							.getString("invitekey");
					userList.add(user);
				}
				// toArray into an exactly sized array fills that array, keeping invitations in
				// server order.
				friendInfo.users = new InviteMeUser[userList.size()];
				userList.toArray(friendInfo.users);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendInfo;
	}

	/**
	 * Parses a user's home page; unlike getFriendPage, the friend count is read from "friend", not
	 * "friends". A non-zero returnCode gives null.
	 */
	public static FriendInfo getHomePage(String szJson) {
		FriendInfo friendInfo = new FriendInfo();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			friendInfo.fancies = jsonObject.getInt("fans");
			friendInfo.follows = jsonObject.getInt("follow");
			friendInfo.friends = jsonObject.getInt("friend");
			// credit is optional and becomes 0 when absent.
			friendInfo.credit = jsonObject.optInt("credit");
			// JSON booleans are stored as 1 for true and 0 for false.
			friendInfo.isFriend = jsonObject.getBoolean("isFriend") ? 1 : 0;
			friendInfo.isFollow = jsonObject.getBoolean("isFollow") ? 1 : 0;
			friendInfo.privacy = jsonObject.getInt("privacy");
			friendInfo.privacyContent = jsonObject.getString("privacyContent");
			friendInfo.addFriendable = jsonObject.getInt("addFriendable");
			// A missing "user" object throws, so the counts above are returned with person unset.
			JSONObject jsonUser = jsonObject.getJSONObject("user");
			if (jsonUser != null) {
				friendInfo.person = new Person();
				friendInfo.person._id = jsonUser
						.getLong("userId");
				friendInfo.person.nick = jsonUser
						.optString("nick");
				friendInfo.person.sex = jsonUser
						.optInt("sex");
				friendInfo.person.name = jsonUser
						.getString("name");
				friendInfo.person.pic = jsonUser
						.getString("pic");
				friendInfo.person.isStar = jsonUser
						.getInt("isStar");
				friendInfo.person.weibo = jsonUser
						.getString("weibo");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendInfo;
	}

	/**
	 * Parses a user list from the capitalised key "Users"; a non-zero returnCode gives null, and a
	 * parse error keeps the users read so far.
	 */
	public static ArrayList<Person> getFriendList(String szJson) {
		ArrayList<Person> users = new ArrayList<Person>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("Users");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonUser = jsonArray.getJSONObject(i);
				Person user = new Person();
				user._id = jsonUser.getLong("userId");
				user.name = jsonUser.getString("name");
				user.nick = jsonUser.optString("nick");
				user.sex = jsonUser.optInt("sex");
				user.pic = jsonUser.getString("pic");
				// isStar and the fan count are optional here and default to 0, while name, pic and
				// weibo are required.
				user.isStar = jsonUser.optInt("isStar");
				user.funcies = jsonUser.optInt("funs");
				user.weibo = jsonUser.getString("weibo");
				users.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Parses system messages; each one may hold an array of typed MessageContent segments, sized
	 * exactly to the JSON array.
	 */
	public static ArrayList<SystemMessage> getSystemMessage(String szJson) {
		ArrayList<SystemMessage> messages = new ArrayList<SystemMessage>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("msgs");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonMessage = jsonArray.getJSONObject(i);
				SystemMessage message = new SystemMessage();
				message._id = jsonMessage.getLong("msgId");
				message._user_id = jsonMessage
						.getLong("userId");
				message.name = jsonMessage.getString("name");
				message.pic = jsonMessage.getString("pic");
				JSONArray jsonMsgs = jsonMessage
						.optJSONArray("content");
				// content is assigned only for a non-empty array, so a missing or empty one leaves
				// it unset; segment j is stored at index j, keeping server order.
				if (jsonMsgs != null && jsonMsgs.length() > 0) {
					message.content = new MessageContent[jsonMsgs.length()];
					for (int j = 0; j < jsonMsgs.length(); j++) {
						JSONObject jsonMsgJ = jsonMsgs.getJSONObject(j);
						message.content[j] = new MessageContent();
						message.content[j].type = jsonMsgJ
								.getInt("type");
						message.content[j].pro = jsonMsgJ
								.getString("pro");
					}
				}
				// feedId and time are optional and fall back to 0 and "".
				message.feedId = jsonMessage
						.optLong("feedId");
				message.time = jsonMessage
						.optString("time");
				messages.add(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * Parses a list of JuHuaSuan entries; start and end times are read as longs and both prices
	 * are narrowed from double to float.
	 */
	public static ArrayList<JuHuaSuan> getJuHuaSuanObject(String szJson) {
		ArrayList<JuHuaSuan> jus = new ArrayList<JuHuaSuan>();

		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("ju");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonJuHuaSuan = jsonArray.getJSONObject(i);
				JuHuaSuan juhuasuan = new JuHuaSuan();
				juhuasuan._id = jsonJuHuaSuan
						.getLong("itemId");
				juhuasuan.picUrl = jsonJuHuaSuan
						.getString("picUrl");
				juhuasuan.startTime = jsonJuHuaSuan
						.getLong("startTime");
				juhuasuan.endTime = jsonJuHuaSuan
						.getLong("endTime");
				juhuasuan.activityPrice = (float) jsonJuHuaSuan
						.getDouble("activityPrice");
				juhuasuan.originalPrice = (float) jsonJuHuaSuan
						.getDouble("originalPrice");
				juhuasuan.name = jsonJuHuaSuan
						.getString("name");
				juhuasuan.hasSell = jsonJuHuaSuan
						.getInt("hasSell");
				jus.add(juhuasuan);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jus;
	}

	/**
	 * Parses one JuHuaSuan detail. Only "name" is optional; a missing required key returns the
	 * object filled up to that key, while a non-zero returnCode returns null.
	 */
	public static JuHuaSuanDetail getJuHuaSuanDetailObject(String szJson) {
		JuHuaSuanDetail jus = new JuHuaSuanDetail();

		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONObject jsonJuDetail = jsonObject.getJSONObject("ju");
			jus._id = jsonJuDetail.getLong("itemId");
			jus.picUrl = jsonJuDetail.getString("picUrl");
			jus.startTime = jsonJuDetail
					.getLong("startTime");
			jus.endTime = jsonJuDetail.getLong("endTime");
			jus.activityPrice = (float) jsonJuDetail
					.getDouble("activityPrice");
			jus.originalPrice = (float) jsonJuDetail
					.getDouble("originalPrice");
			jus.name = jsonJuDetail.optString("name");
			jus.content = jsonJuDetail
					.getString("content");
			jus.hasJoin = jsonJuDetail
					.getInt("hasJoin");
			jus.hasSell = jsonJuDetail
					.getInt("hasSell");
			jus.countJoinNum = jsonJuDetail
					.getInt("countJoinNum");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jus;
	}

	/**
	 * Parses shared items; the Share id comes from "appId", and "feedId" is stored in its own
	 * field.
	 */
	public static ArrayList<Share> getShareObject(String szJson) {
		ArrayList<Share> shares = new ArrayList<Share>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("share");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonShare = jsonArray.getJSONObject(i);
				Share share = new Share();
				share._id = jsonShare.getLong("appId");
				share.rePrintCount = jsonShare
						.getInt("rePrintCount");
				share.outId = jsonShare.getLong("outId");
				share.pic = jsonShare.getString("pic");
				share.picl = jsonShare.optString("picl");
				share.commentCount = jsonShare
						.getInt("commentCount");
				share.type = jsonShare.getInt("type");
				share.time = jsonShare.getString("time");
				share.feedId = jsonShare.getLong("feedId");
				share.actFrom = jsonShare.getString("actFrom");
				// "content" and "user" are required objects; either one missing throws and ends
				// the list at this share.
				JSONObject jsonContent = jsonShare
						.getJSONObject("content");
				if (jsonContent != null) {
					share.content = new ShareContent();
					share.content.itemTitle = jsonContent
							.getString("itemTitle");
					share.content.price = (float) jsonContent
							.getDouble("price");
					share.content.mediaDesc = jsonContent
							.getString("mediaDesc");
					share.content.media = jsonContent
							.getString("media");
					share.content.mediaLink = jsonContent
							.getString("mediaLink");
					share.content.viewCount = jsonContent
							.getInt("viewCount");
				}
				JSONObject jsonPerson = jsonShare
						.getJSONObject("user");
				if (jsonPerson != null) {
					share.person = new Person();
					share.person._id = jsonPerson
							.getLong("userId");
					share.person.nick = jsonPerson
							.optString("nick");
					share.person.sex = jsonPerson
							.optInt("sex");
					share.person.name = jsonPerson
							.getString("name");
					share.person.pic = jsonPerson
							.getString("pic");
					share.person.isStar = jsonPerson
							.getInt("isStar");
					share.person.weibo = jsonPerson
							.getString("weibo");
				}
				shares.add(share);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shares;
	}

	/**
	 * Parses star categories as id and name pairs in server order; a non-zero returnCode gives
	 * null.
	 */
	public static ArrayList<StarType> getStarTypeObject(String szJson) {
		ArrayList<StarType> starTypes = new ArrayList<StarType>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("types");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonStarType = jsonArray.getJSONObject(i);
				StarType starType = new StarType();
				starType._id = jsonStarType
						.getLong("typeId");
				starType.typeName = jsonStarType
						.getString("typeName");
				starTypes.add(starType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return starTypes;
	}

	/**
	 * Parses a page of stars, each with a description, fan count, follow flag and user; a non-zero
	 * returnCode gives null.
	 */
	public static ArrayList<Star> getStarObject(String szJson) {
		ArrayList<Star> stars = new ArrayList<Star>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			JSONArray jsonArray = jsonObject.getJSONArray("stars");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonStar = jsonArray.getJSONObject(i);
				Star star = new Star();
				star.desc = jsonStar.optString("desc");
				star.fans = jsonStar.getInt("fans");
				star.isFollow = jsonStar.getBoolean("isFollow");
				// isEnd is a page-level value read from the top-level object, so every Star gets
				// the same flag, and a missing "isEnd" throws on the first star, leaving the list
				// empty.
				star.isEnd = jsonObject.getInt("isEnd");
				// The user object sits under the capitalised key "User" here.
				JSONObject jsonPerson = jsonStar
						.getJSONObject("User");
				if (jsonPerson != null) {
					star.person = new Person();
					star.person._id = jsonPerson
							.getLong("userId");
					star.person.nick = jsonPerson
							.optString("nick");
					star.person.sex = jsonPerson
							.optInt("sex");
					star.person.name = jsonPerson
							.getString("name");
					star.person.pic = jsonPerson
							.getString("pic");
					star.person.isStar = jsonPerson
							.getInt("isStar");
					star.person.weibo = jsonPerson
							.getString("weibo");
				}
				stars.add(star);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stars;
	}

	/**
	 * Parses badge counts; a non-zero returnCode returns null, and a parse error returns the
	 * BarInfo with only the fields read before the failure.
	 */
	public static BarInfo getBarInfoObject(String szJson) {
		BarInfo bar = new BarInfo();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONObject jsonResult = jsonObject.getJSONObject("result");
			if (jsonResult != null) {
				int retStatus = jsonResult.getInt("returnCode");
				if (retStatus != 0)
					return null;
			}
			bar.friend = jsonObject.getInt("friend");
			bar.message = jsonObject.getInt("message");
			bar.ju = jsonObject.getInt("ju");
			bar.userId = jsonObject.getLong("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bar;
	}
}
