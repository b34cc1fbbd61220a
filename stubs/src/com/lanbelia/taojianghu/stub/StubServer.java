/*
 * Binds the JDK server to a free loopback port with daemon threads, then seeds one StubState. Each
 * request is read whole; a path outside the agent prefix gets the state's picture of that path, or
 * 404. An agent call merges the query with the url-encoded or multipart body, body fields winning
 * on a shared name, and passes a multipart part named pic on as the picture. Login answers plain
 * text and sets the session cookie. Other calls without a known session get failure 1001, a call
 * the state does not answer gets 404, and an exception gets 500 with its text.
 */
package com.lanbelia.taojianghu.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server, which cannot be had: the HTTP part, on the JDK's HttpServer. The
 * app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort), so requests come with absolute
 * URIs and any host: a path under /taojianghu/ is a call of the app's agent, any other path a
 * picture. The state and the replies are StubState's.
 */
public class StubServer {
	private static final String API = "/taojianghu/";
	private static final String SESSION = "TJSESSION";
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer mServer;
	private final StubState mState = new StubState();

	private StubServer(HttpServer server) {
		mServer = server;
	}

	/** Starts on a free port of 127.0.0.1, seeded. */
	public static StubServer start() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			StubServer stub = new StubServer(server);
			server.createContext("/", stub::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			stub.reseed();
			return stub;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public StubState getState() {
		return mState;
	}

	/** Puts the state back to the seed of stub-seed.json. */
	public void reseed() {
		try {
			mState.seed(StubServer.class.getResourceAsStream("/stub-seed.json"));
		} catch (Exception e) {
			throw new IllegalStateException("bad seed", e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getRawPath();
			if (!path.startsWith(API)) {
				byte[] png;
				synchronized (mState) {
					png = mState.pictures.get(path);
				}
				respond(exchange, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
				return;
			}
			String call = path.substring(API.length());
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			byte[] picture = null;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				Map<String, byte[]> parts = multipart(body, type);
				for (Map.Entry<String, byte[]> part : parts.entrySet()) {
					params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
				}
				picture = parts.get("pic");
			} else {
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}

			if (call.equals("login")) {
				String[] session = new String[1];
				String reply = mState.login(params.get("name"), params.get("password"), session);
				if (session[0] != null) {
					exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session[0] + "; Path=/");
				}
				respond(exchange, 200, "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Long me = mState.caller(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
			String reply = me == null ? StubState.fail(1001, "请先登录") : mState.reply(call, me, params, picture);
			if (reply == null) {
				respond(exchange, 404, "text/plain", new byte[0]);
			} else {
				respond(exchange, 200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String cookie(String header) {
		if (header == null) return null;
		for (String pair : header.split(";")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(SESSION)) return kv[1];
		}
		return null;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return params;
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher b = BOUNDARY.matcher(contentType);
		if (!b.find()) return parts;
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int headers = at + delimiter.length + 2;
			int data = indexOf(body, blank, headers);
			int next = data < 0 ? -1 : indexOf(body, delimiter, data);
			if (next < 0) break;
			Matcher name = PART_NAME.matcher(new String(body, headers, data - headers, StandardCharsets.UTF_8));
			if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, data + 4, next - 2));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** A solid-colour PNG. */
	static byte[] png(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return encode(image);
	}

	/** An uploaded picture as PNG; null when it is no picture. */
	static byte[] toPng(byte[] picture) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
			return image == null ? null : encode(image);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] encode(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
