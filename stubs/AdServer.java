/*
 * Stand-in for the SDK's ad server, an ad service that can't be had here. It is not the real
 * service: it answers the SDK's requests on 127.0.0.1, computing each answer from the request and
 * from an ad inventory (a properties file, stubs/inventory.properties), and records each log and
 * report hit so that tests can read it and a run shows it.
 * Run alone: java stubs/AdServer.java PORT stubs/inventory.properties
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AdServer {
	/** The key that Ad.requestPopAD encrypts the pop-ad request with. */
	static final String POPAD_KEY = "XXXXXXXX";

	/** Each hit of a log or report URL: "path?query body". */
	public final List<String> hits = new CopyOnWriteArrayList<>();
	/** Each request for the URL list, as "METHOD publisherID=...". */
	public final List<String> configRequests = new CopyOnWriteArrayList<>();
	public final String base;
	private final HttpServer server;
	private final Properties inventory = new Properties();
	private final Path dir;

	public AdServer(int port, String inventoryFile) throws IOException {
		try (InputStream in = new FileInputStream(inventoryFile)) {
			inventory.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		dir = Paths.get(inventoryFile).toAbsolutePath().getParent();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.equals("/v10/android/config")) {
				configRequests.add(exchange.getRequestMethod() + " " + query);
				reply(exchange, 200, "application/json", urlList(param(query, "publisherID")).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/banner")) {
				hits.add(path + "?" + query);
				reply(exchange, 200, "text/xml", banner(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/popad")) {
				String request = new String(decrypt(new String(body, StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8);
				hits.add(path + " " + request);
				reply(exchange, 200, "application/json", popAd(request).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/") && Files.isRegularFile(dir.resolve(path.substring(5)))) {
				reply(exchange, 200, "image/png", Files.readAllBytes(dir.resolve(path.substring(5))));
			} else if (path.equals("/log") || path.startsWith("/report") || path.startsWith("/v10/android/report")) {
				String hit = path + (query == null ? "" : "?" + query) + " " + new String(body, StandardCharsets.UTF_8);
				hits.add(hit);
				System.out.println("[ad server] " + hit);
				reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else {
				hits.add(path + " 404");
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The URL list: every URL on this server; no list for an empty publisher id. */
	private String urlList(String publisherId) {
		if (publisherId == null || publisherId.isEmpty())
			return "{\"ResponseCode\":\"1\"}";
		return "{\"ResponseCode\":\"0\",\"detail\":{\"burl\":" + q(base + "/banner") + ",\"purl\":" + q(base + "/p")
				+ ",\"rurl\":" + q(base + "/r") + ",\"hsburl\":" + q(base + "/hsb") + ",\"iurl\":" + q(base + "/i")
				+ ",\"logurl\":" + q(base + "/log") + ",\"syncafter\":" + inventory.getProperty("syncafter", "3600000")
				+ ",\"popadurl\":" + q(base + "/popad") + ",\"djs\":" + q("new Image().src='" + base + "/report/djs?|||';")
				+ ",\"feedbackurl\":" + q(base + "/feedback") + "}}";
	}

	/** The inventory's banner for the request's locationID, with a fresh pvid, or no ad. */
	private String banner(String query) {
		String lid = param(query, "locationID");
		String html = inventory.getProperty("banner." + lid + ".html");
		if (html == null)
			return "<response type=\"noAd\"/>";
		return "<response type=\"banner\"><pvid>" + UUID.randomUUID() + "</pvid><htmlString><![CDATA[" + html
				+ "]]></htmlString><clickurl>" + inventory.getProperty("banner." + lid + ".click", "")
				+ "</clickurl><refresh>" + inventory.getProperty("banner." + lid + ".refresh", "0") + "</refresh></response>";
	}

	/** The inventory's splash or interstitial for the request's locationID, or no ad. */
	private String popAd(String request) {
		String lid = field(request, "locationID");
		String prefix = "pop." + lid + ".";
		if (inventory.getProperty(prefix + "link") == null)
			return "{\"ResponseCode\":\"1\"}";
		String pvid = UUID.randomUUID().toString();
		String picture = inventory.getProperty(prefix + "picture", "");
		return "{\"ResponseCode\":\"0\",\"detail\":{\"publisherId\":" + q(field(request, "appKey")) + ",\"pvid\":" + q(pvid)
				+ ",\"imgsrc\":" + q(picture.isEmpty() ? "" : base + "/img/" + picture)
				+ ",\"link\":" + q(inventory.getProperty(prefix + "link"))
				+ ",\"page\":" + q("1".equals(field(request, "html")) ? inventory.getProperty(prefix + "page", "") : "")
				+ ",\"width\":" + inventory.getProperty(prefix + "width", "0") + ",\"height\":" + inventory.getProperty(prefix + "height", "0")
				+ ",\"displayreporturl\":[" + q(base + "/report/display?pvid=" + pvid) + "," + q(base + "/report/display2?pvid=" + pvid) + "]"
				+ ",\"clickreporturl\":[" + q(base + "/report/click?pvid=" + pvid) + "]}}";
	}

	/** Turns the hex body back into bytes and decrypts them: DES, ECB, PKCS5 padding. */
	static byte[] decrypt(String hex) throws Exception {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(POPAD_KEY.getBytes(StandardCharsets.UTF_8))));
		return cipher.doFinal(data);
	}

	/** A field of a flat JSON object, string or number. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name))
				return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
		}
		return null;
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("ad server stand-in on " + server.base);
	}
}
