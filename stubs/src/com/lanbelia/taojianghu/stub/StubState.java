/*
 * Seeding empties every collection, turns each feed, comment and message's minutes-ago into an
 * absolute time and each deal's start and end into minutes from now, and makes a solid-colour PNG
 * for each seeded http picture plus the check-code image. New feeds, comments, messages and
 * invitations all draw ids from one counter that starts past the highest seeded id of those four
 * kinds. Login matches a user by name and password and maps a fresh UUID session to that user;
 * reply then dispatches on the call name and returns null for a name it does not know. Comments,
 * reposts and follows leave an unread system message for the other user, never for oneself, and
 * message/list marks the listed ones read. Feed, comment and message lists come newest first, and
 * pages count from 1. A repost is shown with the first feed of its repost chain, or with a deleted
 * notice when that feed is gone.
 */
package com.lanbelia.taojianghu.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which cannot be had: its state, kept in memory and seeded from
 * stub-seed.json (stubs/data), and every reply computed from that state in the shapes that the
 * app's JsonUtils reads. StubServer carries the HTTP part. All access goes through this object's
 * lock; a test that changes the public collections holds it too.
 */
public class StubState {
	static final long APP_WEIBO = 12005723L, APP_SHARE = 12030820L;
	static final int COMMENT_PAGE = 5, PERSON_PAGE = 20, STAR_PAGE = 3;
	static final String CHECK_CODE_PATH = "/auction/checkcode";
	private static final Pattern MENTION = Pattern.compile("@([^\\s@:：,，。!！?？/]+)");

	/** Users by id; records keep the seed's keys (id, name, password, nick, ..., privacy). */
	public final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	/** Feeds (id, user, type, text, time, from, pic, repostOf, and a share's item keys). */
	public final List<JSONObject> feeds = new ArrayList<JSONObject>();
	public final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** Pending friend invitations (id, from, to, key). */
	public final List<JSONObject> invitations = new ArrayList<JSONObject>();
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** Group-buy deals (start and end as times, joined as an array of user ids). */
	public final List<JSONObject> deals = new ArrayList<JSONObject>();
	public final List<JSONObject> starTypes = new ArrayList<JSONObject>();
	public final List<JSONObject> stars = new ArrayList<JSONObject>();
	/** [follower, followed] pairs. */
	public final Set<List<Long>> follows = new HashSet<List<Long>>();
	/** Friend pairs, in either order. */
	public final Set<List<Long>> friends = new HashSet<List<Long>>();
	/** Session cookie value to user id. */
	public final Map<String, Long> sessions = new HashMap<String, Long>();
	/** PNG pictures by their path. */
	public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	private long mNextId;

	/** Drops everything and loads the seed, with its relative times taken from now. */
	public synchronized void seed(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
		in.close();
		JSONObject seed = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		for (Map<?, ?> m : Arrays.<Map<?, ?>>asList(users, sessions, pictures)) m.clear();
		for (List<?> l : Arrays.<List<?>>asList(feeds, comments, invitations, messages, deals, starTypes, stars)) l.clear();
		follows.clear();
		friends.clear();
		long now = System.currentTimeMillis();
		mNextId = 1;
		for (JSONObject u : records(seed, "users")) {
			users.put(u.getLong("id"), u);
			addPicture(u.getString("pic"));
		}
		List<List<JSONObject>> timed = Arrays.asList(feeds, comments, messages);
		String[] names = { "feeds", "comments", "messages" };
		for (int i = 0; i < names.length; i++) {
			for (JSONObject r : records(seed, names[i])) {
				r.put("time", now - r.getLong("ago") * 60000);
				timed.get(i).add(r);
				mNextId = Math.max(mNextId, r.getLong("id") + 1);
				addPicture(r.optString("pic"));
				addPicture(r.optString("media"));
			}
		}
		for (JSONObject d : records(seed, "deals")) {
			d.put("start", now + d.getLong("start") * 60000).put("end", now + d.getLong("end") * 60000);
			deals.add(d);
			addPicture(d.getString("pic"));
		}
		invitations.addAll(records(seed, "invitations"));
		starTypes.addAll(records(seed, "starTypes"));
		stars.addAll(records(seed, "stars"));
		pairs(seed.getJSONArray("follows"), follows);
		pairs(seed.getJSONArray("friends"), friends);
		for (JSONObject r : invitations) mNextId = Math.max(mNextId, r.getLong("id") + 1);
		pictures.put(CHECK_CODE_PATH, StubServer.png(80, 30, 0xd8d0c0));
	}

	private static List<JSONObject> records(JSONObject seed, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = seed.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}

	private static void pairs(JSONArray array, Set<List<Long>> into) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			into.add(Arrays.asList(array.getJSONArray(i).getLong(0), array.getJSONArray(i).getLong(1)));
		}
	}

	/** A seeded picture, a solid colour from its path; a thumbnail's large form is made as well. */
	private void addPicture(String url) {
		if (url == null || !url.startsWith("http://")) return;
		String path = url.substring(url.indexOf('/', 7));
		pictures.put(path, StubServer.png(80, 80, 0x808080 | (path.hashCode() & 0x7f7f7f)));
		int thumb = path.lastIndexOf("_80x80.");
		if (thumb > 0) {
			pictures.put(path.substring(0, thumb), StubServer.png(240, 240, 0x808080 | (path.hashCode() & 0x7f7f7f)));
		}
	}

	// ---- login and sessions

	/** The reply's text; a successful login puts its new session into session[0]. */
	public synchronized String login(String name, String password, String[] session) {
		JSONObject user = null;
		for (JSONObject u : users.values()) {
			if (u.optString("name").equals(name)) user = u;
		}
		if (user == null) return "fail|5001|用户不存在";
		if (!user.optString("password").equals(password)) return "fail|3501|密码错误";
		session[0] = UUID.randomUUID().toString();
		sessions.put(session[0], user.optLong("id"));
		return "ok";
	}

	public synchronized Long caller(String session) {
		return session == null ? null : sessions.get(session);
	}

	// ---- the calls after login; each answers JSON with result.returnCode (0 is success)

	public synchronized String reply(String call, long me, Map<String, String> p, byte[] picture)
			throws JSONException {
		long now = System.currentTimeMillis();
		switch (call) {
		case "feed/list": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject f : feeds) {
				if (f.getLong("user") == me || follows.contains(Arrays.asList(me, f.getLong("user")))) list.add(f);
			}
			return feedList("feed", list);
		}
		case "user/feeds": {
			long user = userParam(p, me);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject f : feeds) if (f.getLong("user") == user) list.add(f);
			return feedList("feed", list);
		}
		case "share/list": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject f : feeds) if (f.optInt("type", 1) != 1) list.add(f);
			return feedList("share", list);
		}
		case "feed/detail":
		case "feed/comments": {
			JSONObject feed = feed(num(p, "feedId"));
			if (feed == null) return fail(404, "微博不存在");
			int page = call.equals("feed/detail") ? 1 : (int) num(p, "page");
			List<JSONObject> list = newestFirst(commentsOf(feed.getLong("id")));
			JSONObject reply = ok().put("comment", page(list, page, COMMENT_PAGE, this::commentJson))
					.put("isEnd", page * COMMENT_PAGE >= list.size() ? 1 : 0);
			return (call.equals("feed/detail") ? reply.put("feed", feedJson(feed)) : reply).toString();
		}
		case "comment/add": {
			JSONObject feed = feed(num(p, "feedId"));
			String text = p.get("content");
			if (feed == null || text == null || text.trim().length() == 0) return fail(400, "评论失败");
			addComment(feed, me, text, num(p, "replyUserId"));
			if (num(p, "asWeibo") == 1) addFeed(me, text, feed);
			return ok().toString();
		}
		case "feed/reprint": {
			JSONObject feed = feed(num(p, "feedId"));
			if (feed == null) return fail(404, "微博不存在");
			String text = p.get("content") == null ? "" : p.get("content");
			JSONObject origin = feed(origin(feed));
			addFeed(me, text, feed);
			notify(feed.getLong("user"), me, " 转发了你的微博 ", feed);
			if (num(p, "asOriginComment") == 1 && text.length() > 0) {
				addComment(origin == null ? feed : origin, me, text, 0);
			}
			if (num(p, "asComment") == 1 && text.length() > 0 && origin != null && origin != feed) {
				addComment(feed, me, text, 0);
			}
			return ok().toString();
		}
		case "feed/add": {
			String text = p.get("content") == null ? "" : p.get("content").trim();
			if (text.length() == 0 && picture == null) return fail(400, "内容为空");
			JSONObject feed = addFeed(me, text, null);
			if (picture != null) {
				byte[] png = StubServer.toPng(picture);
				if (png == null) {
					feeds.remove(feed);
					return fail(415, "图片格式不支持");
				}
				String path = "/upload/" + feed.getLong("id") + ".png";
				pictures.put(path, png);
				pictures.put(path + "_80x80.png", png);
				feed.put("pic", "http://img.lanbelia.com" + path + "_80x80.png");
			}
			return ok().toString();
		}
		case "comment/delete": {
			JSONObject comment = find(comments, num(p, "commentId"));
			if (comment == null || comment.getLong("feed") != num(p, "feedId")) return fail(404, "评论不存在");
			if (comment.getLong("user") != me) return fail(403, "只能删除自己的评论");
			comments.remove(comment);
			return ok().toString();
		}
		case "feed/delete": {
			JSONObject feed = feed(num(p, "feedId"));
			if (feed == null) return fail(404, "微博不存在");
			if (feed.getLong("user") != me) return fail(403, "只能删除自己的微博");
			feeds.remove(feed);
			comments.removeAll(commentsOf(feed.getLong("id")));
			return ok().toString();
		}
		case "friend/page": {
			JSONArray invites = new JSONArray();
			for (JSONObject inv : invitations) {
				if (inv.getLong("to") != me) continue;
				JSONObject from = users.get(inv.getLong("from"));
				invites.put(new JSONObject().put("msgId", inv.getLong("id")).put("userId", from.getLong("id"))
						.put("name", from.getString("name")).put("pic", from.getString("pic"))
						.put("weibo", from.getString("weibo")).put("funs", fans(from.getLong("id")).size())
						.put("invitekey", inv.getString("key")));
			}
			return ok().put("fans", fans(me).size()).put("follow", followed(me).size())
					.put("friends", friendsOf(me).size()).put("unread", unread(me))
					.put("invites", invites).toString();
		}
		case "friend/friends":
		case "friend/fans":
		case "friend/follows": {
			long user = userParam(p, me);
			List<Long> ids = call.equals("friend/friends") ? friendsOf(user)
					: call.equals("friend/fans") ? fans(user) : followed(user);
			JSONArray page = page(ids, (int) num(p, "page"), PERSON_PAGE, id -> userJson(users.get(id))
					.put("funs", fans(id).size()));
			return ok().put("Users", page).toString();
		}
		case "friend/invitation": {
			JSONObject inv = find(invitations, num(p, "msgId"));
			long action = num(p, "action");
			if (inv == null || inv.getLong("to") != me || inv.getLong("from") != num(p, "userId")
					|| !inv.getString("key").equals(p.get("inviteKey")) || (action != 1 && action != 2)) {
				return fail(404, "邀请不存在");
			}
			invitations.remove(inv);
			if (action == 1) friends.add(Arrays.asList(inv.getLong("from"), me));
			return ok().toString();
		}
		case "message/list": {
			JSONArray msgs = new JSONArray();
			for (JSONObject m : newestFirst(messages)) {
				if (m.getLong("to") != me) continue;
				JSONObject from = users.get(m.getLong("from"));
				JSONArray content = new JSONArray();
				JSONArray pieces = m.getJSONArray("content");
				for (int i = 0; i < pieces.length(); i++) {
					content.put(new JSONObject().put("type", pieces.getJSONArray(i).getInt(0))
							.put("pro", pieces.getJSONArray(i).getString(1)));
				}
				msgs.put(new JSONObject().put("msgId", m.getLong("id")).put("userId", from.getLong("id"))
						.put("name", from.getString("name")).put("pic", from.getString("pic"))
						.put("content", content).put("feedId", m.optLong("feed")).put("time", when(m.getLong("time"))));
				m.put("read", true);
			}
			return ok().put("msgs", msgs).toString();
		}
		case "user/home": {
			long id = userParam(p, me);
			JSONObject user = users.get(id);
			if (user == null) return fail(404, "用户不存在");
			boolean friend = isFriend(me, id);
			return ok().put("fans", fans(id).size()).put("follow", followed(id).size())
					.put("friend", friendsOf(id).size()).put("credit", user.optInt("credit"))
					.put("isFriend", friend).put("isFollow", follows.contains(Arrays.asList(me, id)))
					.put("privacy", user.optInt("privacy")).put("privacyContent", user.optString("privacyContent"))
					.put("addFriendable", user.optInt("addFriendable") == 1 && id != me && !friend
							&& invitation(me, id) == null ? 1 : 0)
					.put("user", userJson(user)).toString();
		}
		case "user/follow": {
			long id = num(p, "userId");
			if (!users.containsKey(id) || id == me || !follows.add(Arrays.asList(me, id))) return fail(400, "关注失败");
			notify(id, me, " 关注了你", null);
			return ok().toString();
		}
		case "user/unfollow":
			return follows.remove(Arrays.asList(me, num(p, "userId"))) ? ok().toString() : fail(400, "取消关注失败");
		case "user/invite": {
			long id = num(p, "userId");
			JSONObject user = users.get(id);
			if (user == null || id == me || isFriend(me, id) || user.optInt("addFriendable") != 1
					|| invitation(me, id) != null) {
				return fail(400, "邀请失败");
			}
			long inviteId = mNextId++;
			invitations.add(new JSONObject().put("id", inviteId).put("from", me).put("to", id).put("key", "k" + inviteId));
			return ok().toString();
		}
		case "ju/list": {
			JSONArray ju = new JSONArray();
			for (JSONObject d : deals) ju.put(dealJson(d, me, now));
			return ok().put("ju", ju).toString();
		}
		case "ju/detail": {
			JSONObject d = find(deals, num(p, "itemId"));
			if (d == null) return fail(404, "团购不存在");
			return ok().put("ju", dealJson(d, me, now).put("content", d.getString("content"))
					.put("hasJoin", joined(d, me) ? 1 : 0).put("countJoinNum", d.getJSONArray("joined").length()))
					.toString();
		}
		case "ju/join": {
			JSONObject d = find(deals, num(p, "itemId"));
			if (d == null || joined(d, me) || soldOut(d, now) || now < d.getLong("start")) return fail(400, "参团失败");
			d.getJSONArray("joined").put(me);
			return ok().toString();
		}
		case "star/types": {
			JSONArray types = new JSONArray();
			for (JSONObject t : starTypes) {
				types.put(new JSONObject().put("typeId", t.getLong("id")).put("typeName", t.getString("name")));
			}
			return ok().put("types", types).toString();
		}
		case "star/list": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject s : stars) if (s.getLong("type") == num(p, "typeId")) list.add(s);
			int page = (int) num(p, "page");
			return ok().put("isEnd", page * STAR_PAGE >= list.size() ? 1 : 0)
					.put("stars", page(list, page, STAR_PAGE, s -> new JSONObject().put("desc", s.optString("desc"))
							.put("fans", fans(s.getLong("user")).size())
							.put("isFollow", follows.contains(Arrays.asList(me, s.getLong("user"))))
							.put("User", userJson(users.get(s.getLong("user"))))))
					.toString();
		}
		case "bar/info": {
			int pending = 0, running = 0;
			for (JSONObject inv : invitations) if (inv.getLong("to") == me) pending++;
			for (JSONObject d : deals) if (now >= d.getLong("start") && now < d.getLong("end")) running++;
			return ok().put("friend", pending).put("message", unread(me)).put("ju", running).put("userId", me).toString();
		}
		default:
			return null;
		}
	}

	// ---- changes

	/** A new feed of the user; with a parent it is a repost of that feed. */
	private JSONObject addFeed(long user, String text, JSONObject repostOf) throws JSONException {
		JSONObject feed = new JSONObject().put("id", mNextId++).put("user", user).put("text", text)
				.put("time", System.currentTimeMillis()).put("from", "Android");
		if (repostOf != null) feed.put("repostOf", repostOf.getLong("id"));
		feeds.add(feed);
		return feed;
	}

	private void addComment(JSONObject feed, long user, String text, long replyTo) throws JSONException {
		comments.add(new JSONObject().put("id", mNextId++).put("feed", feed.getLong("id")).put("user", user)
				.put("text", text).put("time", System.currentTimeMillis()));
		notify(feed.getLong("user"), user, " 评论了你的微博 ", feed);
		if (replyTo != feed.getLong("user")) notify(replyTo, user, " 回复了你的评论 ", feed);
	}

	/** A system message to a user about what another did, naming the feed when there is one. */
	private void notify(long to, long from, String what, JSONObject feed) throws JSONException {
		if (to == from || !users.containsKey(to)) return;
		JSONArray content = new JSONArray().put(new JSONArray().put(0).put(users.get(from).getString("nick") + what));
		if (feed != null) {
			String text = feed.optString("text", feed.optString("itemTitle"));
			content.put(new JSONArray().put(1).put(text.length() > 12 ? text.substring(0, 12) + "…" : text));
		}
		messages.add(new JSONObject().put("id", mNextId++).put("to", to).put("from", from).put("content", content)
				.put("feed", feed == null ? 0 : feed.getLong("id")).put("time", System.currentTimeMillis())
				.put("read", false));
	}

	// ---- replies

	private String feedList(String key, List<JSONObject> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject f : newestFirst(list)) array.put(feedJson(f));
		return ok().put(key, array).toString();
	}

	private JSONObject feedJson(JSONObject f) throws JSONException {
		JSONObject user = users.get(f.getLong("user"));
		int type = f.optInt("type", 1);
		JSONObject content = new JSONObject();
		JSONObject bodyUser = user;
		String pic = f.optString("pic"), picl = "";
		if (type == 1) {
			content.put("title", nodes(f.getString("text"))).put("n", f.has("repostOf") ? 0 : 1);
			if (f.has("repostOf")) {
				JSONObject origin = feed(origin(f));
				bodyUser = origin == null ? null : users.get(origin.getLong("user"));
				JSONArray body = new JSONArray();
				if (origin == null) {
					body.put(text("原微博已删除"));
					pic = "";
				} else {
					body.put(mention(bodyUser)).put(text(": "));
					JSONArray words = nodes(origin.optString("text", origin.optString("itemTitle")));
					for (int i = 0; i < words.length(); i++) body.put(words.get(i));
					pic = origin.optString("pic", origin.optString("media"));
				}
				content.put("body", body);
			}
			content.put("media", pic);
		} else {
			content.put("itemTitle", f.getString("itemTitle")).put("price", f.getDouble("price"))
					.put("mediaDesc", f.getString("mediaDesc")).put("media", f.getString("media"))
					.put("mediaLink", f.getString("mediaLink")).put("viewCount", f.getInt("viewCount"))
					.put("n", 1);
			pic = f.getString("media");
			picl = f.getString("mediaLink");
		}
		if (bodyUser != null) content.put("bodyUserId", bodyUser.getLong("id")).put("bodyUserName", bodyUser.getString("name"));
		int reprints = 0;
		for (JSONObject other : feeds) if (other.optLong("repostOf") == f.getLong("id")) reprints++;
		return new JSONObject().put("feedId", f.getLong("id")).put("type", type).put("content", content)
				.put("rePrintCount", reprints).put("commentCount", commentsOf(f.getLong("id")).size())
				.put("time", when(f.getLong("time"))).put("actFrom", f.optString("from")).put("pic", pic)
				.put("picl", picl).put("outId", f.getLong("id")).put("appId", type == 1 ? APP_WEIBO : APP_SHARE)
				.put("user", userJson(user));
	}

	private JSONObject commentJson(JSONObject c) throws JSONException {
		return new JSONObject().put("commentId", c.getLong("id")).put("feedId", c.getLong("feed"))
				.put("outId", c.getLong("feed")).put("content", nodes(c.getString("text")))
				.put("time", when(c.getLong("time"))).put("user", userJson(users.get(c.getLong("user"))));
	}

	private JSONObject dealJson(JSONObject d, long me, long now) throws JSONException {
		return new JSONObject().put("itemId", d.getLong("id")).put("picUrl", d.getString("pic"))
				.put("startTime", d.getLong("start")).put("endTime", d.getLong("end"))
				.put("activityPrice", d.getDouble("activityPrice")).put("originalPrice", d.getDouble("originalPrice"))
				.put("name", d.getString("name")).put("hasSell", soldOut(d, now) ? 1 : 0);
	}

	private static JSONObject userJson(JSONObject u) throws JSONException {
		return new JSONObject().put("userId", u.getLong("id")).put("name", u.getString("name"))
				.put("nick", u.getString("nick")).put("sex", u.getInt("sex")).put("pic", u.getString("pic"))
				.put("isStar", u.getInt("isStar")).put("weibo", u.getString("weibo"));
	}

	/** A text as a message chain: "@name" of a known user (nick or name) names that user. */
	private JSONArray nodes(String text) throws JSONException {
		JSONArray nodes = new JSONArray();
		Matcher m = MENTION.matcher(text);
		int last = 0;
		while (m.find()) {
			JSONObject user = null;
			for (JSONObject u : users.values()) {
				if (u.getString("nick").equals(m.group(1)) || u.getString("name").equals(m.group(1))) user = u;
			}
			if (user == null) continue;
			if (m.start() > last) nodes.put(text(text.substring(last, m.start())));
			nodes.put(mention(user));
			last = m.end();
		}
		if (last < text.length()) nodes.put(text(text.substring(last)));
		return nodes;
	}

	private static JSONObject text(String s) throws JSONException {
		return new JSONObject().put("type", 2).put("pro1", s);
	}

	/** A node naming a user is type 1, as MessageEditorActivity reads it back. */
	private static JSONObject mention(JSONObject u) throws JSONException {
		return new JSONObject().put("type", 1).put("pro1", u.getString("nick"))
				.put("pro2", u.getString("name")).put("pro3", u.getLong("id"));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", new JSONObject().put("returnCode", 0));
	}

	static String fail(int code, String message) throws JSONException {
		return new JSONObject().put("result", new JSONObject().put("returnCode", code).put("message", message)).toString();
	}

	private interface ToJson<T> {
		JSONObject apply(T item) throws JSONException;
	}

	/** Page n (from 1) of the list. */
	private static <T> JSONArray page(List<T> list, int n, int size, ToJson<T> toJson) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = Math.max(0, (n - 1) * size); i < Math.min(list.size(), n * size); i++) array.put(toJson.apply(list.get(i)));
		return array;
	}

	// ---- reading the state

	private static JSONObject find(List<JSONObject> list, long id) {
		for (JSONObject r : list) if (r.optLong("id") == id) return r;
		return null;
	}

	private JSONObject feed(long id) {
		return find(feeds, id);
	}

	/** The first feed of a chain of reposts; the feed itself when it is none. */
	private long origin(JSONObject f) {
		long id = f.optLong("id");
		for (JSONObject at = f; at != null && at.has("repostOf"); at = feed(id)) id = at.optLong("repostOf");
		return id;
	}

	private List<JSONObject> commentsOf(long feedId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : comments) if (c.optLong("feed") == feedId) list.add(c);
		return list;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(list);
		sorted.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		return sorted;
	}

	private List<Long> fans(long user) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : users.keySet()) if (follows.contains(Arrays.asList(id, user))) ids.add(id);
		return ids;
	}

	private List<Long> followed(long user) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : users.keySet()) if (follows.contains(Arrays.asList(user, id))) ids.add(id);
		return ids;
	}

	private List<Long> friendsOf(long user) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : users.keySet()) if (isFriend(user, id)) ids.add(id);
		return ids;
	}

	private boolean isFriend(long a, long b) {
		return friends.contains(Arrays.asList(a, b)) || friends.contains(Arrays.asList(b, a));
	}

	/** The pending invitation between two users, either way. */
	private JSONObject invitation(long a, long b) {
		for (JSONObject inv : invitations) {
			long from = inv.optLong("from"), to = inv.optLong("to");
			if ((from == a && to == b) || (from == b && to == a)) return inv;
		}
		return null;
	}

	private int unread(long user) {
		int n = 0;
		for (JSONObject m : messages) if (m.optLong("to") == user && !m.optBoolean("read")) n++;
		return n;
	}

	private static boolean joined(JSONObject deal, long user) throws JSONException {
		JSONArray joined = deal.getJSONArray("joined");
		for (int i = 0; i < joined.length(); i++) if (joined.getLong(i) == user) return true;
		return false;
	}

	private static boolean soldOut(JSONObject deal, long now) throws JSONException {
		return deal.getJSONArray("joined").length() >= deal.getInt("limit") || now >= deal.getLong("end");
	}

	/** A userId below 1 means the caller. */
	private static long userParam(Map<String, String> p, long me) {
		long id = num(p, "userId");
		return id < 1 ? me : id;
	}

	private static long num(Map<String, String> p, String key) {
		try {
			return Long.parseLong(p.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String when(long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) return "刚刚";
		if (minutes < 60) return minutes + "分钟前";
		if (minutes < 24 * 60) return minutes / 60 + "小时前";
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
	}
}
