package com.lanbelia.taojianghu.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.lanbelia.taojianghu.Constants;
import com.lanbelia.taojianghu.json.JsonUtils;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 与服务器通讯。Each call sends one HTTP request to SERVER_URL and turns the reply into the models
 * through JsonUtils. Any I/O failure becomes a SocketException, which RequestEventHandler reports
 * as a network error (STATUS_ERROR). Called from the service's four worker threads at once.
 */
public class TaojianghuServiceAgent {
	/**
	 * The server's address, a host name. Runs and tests reach the stand-in of stubs/ through the
	 * JVM's proxy settings (http.proxyHost / http.proxyPort).
	 */
	private static final String SERVER_URL = "http://api.lanbelia.com/taojianghu/";
	private static final int TIMEOUT = 30 * 1000;
	private static final String BOUNDARY = "----taojianghu7d4a6d158c9";

	private static TaojianghuServiceAgent instance = null;

	private Context mContext;
	/**
	 * The cookie that the last login handed out, sent with every later call to the server.
	 */
	private volatile String mSession = null;

	private TaojianghuServiceAgent(Context context) {
		// The application, not the activity that happened to start the service.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized TaojianghuServiceAgent getInstance(Context context) {
		if (instance == null) {
			instance = new TaojianghuServiceAgent(context);
		}
		return instance;
	}

	/**
	 * The reply's first line is "ok", "fail|5..." (no such account) or "fail|3501..." (wrong
	 * password); a new login drops the old session.
	 */
	public LoginResult loginToServer(String name, String password, String checkcode) throws SocketException {
		mSession = null;
		HttpURLConnection conn = null;
		try {
			conn = open(SERVER_URL + "login");
			String reply = send(conn, form("name", name, "password", password,
					"checkcode", checkcode, "client", Constants.TYPE_ANDROID_TAOJIANGHU));
			String cookie = conn.getHeaderField("Set-Cookie");
			if (cookie != null) {
				mSession = cookie.split(";")[0];
			}
			String firstLine = reply.split("\r?\n", 2)[0].trim();
			return JsonUtils.getLoginResult(mContext, firstLine);
		} catch (IOException e) {
			throw new SocketException(e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	public ArrayList<Feed> getFeedList() throws SocketException {
		return JsonUtils.getFeedObject(get("feed/list"));
	}

	public FeedDetail getFeedDetail(long feedId) throws SocketException {
		return JsonUtils.getFeedDetail(get("feed/detail", "feedId", feedId));
	}

	/**
	 * An empty url has no picture to fetch and gives null, which the screens ignore.
	 */
	public Image getIcon(long id, String url, Object data) throws SocketException {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap;
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			byte[] bytes = readBytes(conn.getInputStream());
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new SocketException(e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
		if (bitmap == null) {
			return null;
		}
		Image image = new Image();
		image._id = id;
		image.url = url;
		image.data = data;
		image.icon = new BitmapDrawable(mContext.getResources(), bitmap);
		return image;
	}

	public FeedDetail getFeedComment(long feedId, int page) throws SocketException {
		return JsonUtils.getFeedComment(get("feed/comments", "feedId", feedId, "page", page));
	}

	/**
	 * replyUserId is the commenter replied to, 0 for a comment on the feed itself; asWeibo 1
	 * also posts the comment as a feed of the caller.
	 */
	public boolean addFeedComment(long feedId, String content, long outId, long feedUserId,
			long replyUserId, String replyContent, int asWeibo) throws SocketException {
		return JsonUtils.getResponseStatus(post("comment/add", "feedId", feedId, "content", content,
				"outId", outId, "feedUserId", feedUserId, "replyUserId", replyUserId,
				"replyContent", replyContent, "asWeibo", asWeibo));
	}

	/**
	 * asOriginComment 1 also comments on the original feed whose body is shown, the feed itself
	 * when it reposts none; asComment 1 also comments on the feed being reposted when that one
	 * reposts another, -1 when it reposts none.
	 */
	public boolean rePrintFeed(long feedId, String content, long outId, long feedUserId,
			int asOriginComment, int asComment) throws SocketException {
		return JsonUtils.getResponseStatus(post("feed/reprint", "feedId", feedId, "content", content,
				"outId", outId, "feedUserId", feedUserId, "asComment", asComment,
				"asOriginComment", asOriginComment));
	}

	public boolean deleteComment(long feedId, long outId, long commentId, long appId) throws SocketException {
		return JsonUtils.getResponseStatus(post("comment/delete", "feedId", feedId, "outId", outId,
				"commentId", commentId, "appId", appId));
	}

	public boolean deleteFeed(long feedId) throws SocketException {
		return JsonUtils.getResponseStatus(post("feed/delete", "feedId", feedId));
	}

	public FriendInfo getFriendPage() throws SocketException {
		return JsonUtils.getFriendPage(get("friend/page"));
	}

	/**
	 * A userId below 1 means the caller.
	 */
	public ArrayList<Person> getFriendList(long userId, int page) throws SocketException {
		return JsonUtils.getFriendList(get("friend/friends", "userId", userId, "page", page));
	}

	public ArrayList<Person> getFriendFans(long userId, int page) throws SocketException {
		return JsonUtils.getFriendList(get("friend/fans", "userId", userId, "page", page));
	}

	public ArrayList<Person> getFriendFollows(long userId, int page) throws SocketException {
		return JsonUtils.getFriendList(get("friend/follows", "userId", userId, "page", page));
	}

	/**
	 * choice 1 accepts, 2 declines. The result carries the footer index in data and the choice in
	 * data2, as PersonalPageListActivity reads them back.
	 */
	public BooleanResult dealInvitation(long msgId, long inviterId, String inviteKey, int choice,
			int footerIndex) throws SocketException {
		BooleanResult result = new BooleanResult();
		result.success = JsonUtils.getResponseStatus(post("friend/invitation", "msgId", msgId,
				"userId", inviterId, "inviteKey", inviteKey, "action", choice));
		result.data = footerIndex;
		result.data2 = choice;
		return result;
	}

	public ArrayList<SystemMessage> getSystemMessagePage() throws SocketException {
		return JsonUtils.getSystemMessage(get("message/list"));
	}

	public FriendInfo getHomePage(long userId) throws SocketException {
		return JsonUtils.getHomePage(get("user/home", "userId", userId));
	}

	/**
	 * The result's data is the caller's own object (DarenListActivity's Star), handed back.
	 */
	public BooleanResult followSomeone(long userId, Object data) throws SocketException {
		BooleanResult result = new BooleanResult();
		result.success = JsonUtils.getResponseStatus(post("user/follow", "userId", userId));
		result.data = data;
		return result;
	}

	public BooleanResult cancelFollowSomeone(long userId, Object data) throws SocketException {
		BooleanResult result = new BooleanResult();
		result.success = JsonUtils.getResponseStatus(post("user/unfollow", "userId", userId));
		result.data = data;
		return result;
	}

	public boolean inviteSomeone(long userId) throws SocketException {
		return JsonUtils.getResponseStatus(post("user/invite", "userId", userId));
	}

	public ArrayList<Feed> getSomeoneFeedsList(long userId) throws SocketException {
		return JsonUtils.getFeedObject(get("user/feeds", "userId", userId));
	}

	/**
	 * Posts the text, and the picture at uri (a file or content Uri, or null) as the "pic" part
	 * of a multipart upload. A content Uri is first copied to a file, since FormFile reads a path.
	 */
	public boolean addMicroblog(String text, Uri uri) throws SocketException {
		File copy = null;
		HttpURLConnection conn = null;
		try {
			FormFile formFile = null;
			if (uri != null) {
				String path;
				if ("file".equals(uri.getScheme())) {
					path = uri.getPath();
				} else {
					copy = File.createTempFile("upload", ".tmp", mContext.getCacheDir());
					InputStream in = mContext.getContentResolver().openInputStream(uri);
					if (in == null) {
						throw new IOException("no picture at " + uri);
					}
					OutputStream out = new FileOutputStream(copy);
					try {
						out.write(readBytes(in));
					} finally {
						out.close();
					}
					path = copy.getPath();
				}
				// The server tells the picture's format from its bytes.
				formFile = new FormFile(path, null);
			}

			conn = open(SERVER_URL + "feed/add");
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"content\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			out.write(text == null ? new byte[0] : text.getBytes("UTF-8"));
			if (formFile != null) {
				out.write(("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
						+ formFile.getFilname() + "\"\r\nContent-Type: " + formFile.getContentType()
						+ "\r\n\r\n").getBytes("UTF-8"));
				InputStream in = formFile.getInputStream();
				try {
					out.write(readBytes(in));
				} finally {
					in.close();
				}
			}
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return JsonUtils.getResponseStatus(readText(conn));
		} catch (IOException e) {
			throw new SocketException(e.toString());
		} finally {
			if (conn != null) conn.disconnect();
			if (copy != null) copy.delete();
		}
	}

	public ArrayList<JuHuaSuan> getJuList() throws SocketException {
		return JsonUtils.getJuHuaSuanObject(get("ju/list"));
	}

	public JuHuaSuanDetail getJuDetail(long itemId) throws SocketException {
		return JsonUtils.getJuHuaSuanDetailObject(get("ju/detail", "itemId", itemId));
	}

	public boolean joinJu(long itemId) throws SocketException {
		return JsonUtils.getResponseStatus(post("ju/join", "itemId", itemId));
	}

	public ArrayList<Share> getShareList() throws SocketException {
		return JsonUtils.getShareObject(get("share/list"));
	}

	public ArrayList<StarType> getStarTypeList() throws SocketException {
		return JsonUtils.getStarTypeObject(get("star/types"));
	}

	public ArrayList<Star> getStarList(long typeId, int page) throws SocketException {
		return JsonUtils.getStarObject(get("star/list", "typeId", typeId, "page", page));
	}

	public BarInfo getBarInfo() throws SocketException {
		return JsonUtils.getBarInfoObject(get("bar/info"));
	}

	public Image getCheckcodeImage(long id, String url) throws SocketException {
		return getIcon(id, url, null);
	}

	/**
	 * GET on the server with the name/value pairs as its query; returns the reply's text.
	 */
	private String get(String path, Object... params) throws SocketException {
		HttpURLConnection conn = null;
		try {
			String query = form(params);
			conn = open(SERVER_URL + path + (query.length() > 0 ? "?" + query : ""));
			return readText(conn);
		} catch (IOException e) {
			throw new SocketException(e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * POST of the name/value pairs as a form to the server; returns the reply's text.
	 */
	private String post(String path, Object... params) throws SocketException {
		HttpURLConnection conn = null;
		try {
			conn = open(SERVER_URL + path);
			return send(conn, form(params));
		} catch (IOException e) {
			throw new SocketException(e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// Only the server gets the session, not the picture hosts.
		if (mSession != null && url.startsWith(SERVER_URL)) {
			conn.setRequestProperty("Cookie", mSession);
		}
		return conn;
	}

	private String send(HttpURLConnection conn, String form) throws IOException {
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return readText(conn);
	}

	private static String form(Object... params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (sb.length() > 0) sb.append('&');
			sb.append(params[i]).append('=').append(URLEncoder.encode(
					params[i + 1] == null ? "" : String.valueOf(params[i + 1]), "UTF-8"));
		}
		return sb.toString();
	}

	private static String readText(HttpURLConnection conn) throws IOException {
		return new String(readBytes(conn.getInputStream()), "UTF-8");
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
