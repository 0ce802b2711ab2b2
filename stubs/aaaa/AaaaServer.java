/*
 * 桩：外部 AAAA 服务器及其登录服务器的简单替身（两者同在一个端口），只供测试与示例在本机使用，不是真实的认证服务。
 * 数据取自 stubs/aaaa.properties，HTTPS 密钥为 stubs/localhost.p12（密码 changeit）。
 * 启动：java stubs/aaaa/AaaaServer.java [端口]（默认 8443）。
 */
package aaaa;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AaaaServer {
	private static final String[] FIELDS = { "DefaultUserName", "Mail", "Telephone", "Unit", "Organize", "AppUserName", "AppPassWord" };
	private static final String SESSION = "AAAASESSION";
	private final Properties data = new Properties();
	/** 用户ID → 有效票据 */
	private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
	/** 本服务会话 → 用户ID */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("AAAA stand-in on https://localhost:" + server.getAddress().getPort() + "/login.aaaauth");
	}

	/** 在本机给定端口（0 为任一空闲端口）启动。 */
	public static HttpsServer start(int port) throws Exception {
		AaaaServer aaaa = new AaaaServer();
		try (FileReader reader = new FileReader("stubs/aaaa.properties", StandardCharsets.UTF_8)) {
			aaaa.data.load(reader);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/login.aaaauth", aaaa::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
		p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String op = String.valueOf(p.get("operation"));
		String user = String.valueOf(p.get("trusdataid"));
		String ticket = tickets.get(user);
		String appid = String.valueOf(p.get("appid"));
		int status = 200;
		String body = "OK";
		if (op.equals("basic_auth") || op.equals("ic_auth") || op.equals("login")) {
			String id = p.get("user");
			String password = p.get("password");
			if (id != null && password != null && password.equals(data.getProperty("user." + id))) {
				String newTicket = UUID.randomUUID().toString().replace("-", "");
				String session = UUID.randomUUID().toString();
				tickets.put(id, newTicket);
				sessions.put(session, id);
				String url = new String(Base64.getDecoder().decode(p.get("url")), StandardCharsets.UTF_8);
				ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
				ex.getResponseHeaders().add("Location", new StringBuffer(url).append(url.contains("?") ? "&" : "?")
						.append("TrusDataID=").append(URLEncoder.encode(id, StandardCharsets.UTF_8))
						.append("&TrusDataTicket=").append(newTicket).toString());
				status = 302;
			} else {
				body = new StringBuffer("<html><body><form method=\"post\">")
						.append(id == null ? "" : "<p>用户名或密码错误</p>")
						.append(op.equals("ic_auth") ? "IC卡持有人" : "用户名").append(": <input name=\"user\"> ")
						.append(op.equals("ic_auth") ? "PIN" : "密码").append(": <input type=\"password\" name=\"password\">")
						.append("<input type=\"hidden\" name=\"appid\" value=\"").append(appid)
						.append("\"><input type=\"hidden\" name=\"url\" value=\"").append(p.get("url"))
						.append("\"> <input type=\"submit\" value=\"登录\"></form></body></html>").toString();
				ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			}
		} else if (op.equals("sso")) {
			String key = data.getProperty("app." + appid);
			if (ticket == null) {
				status = 401;
			} else if (key == null || !md5(ticket + key).equals(p.get("summary"))) {
				status = 403;
			} else if (data.getProperty("grant." + user + "." + appid) == null) {
				status = 404;
			} else {
				StringBuffer line = new StringBuffer("UserID=").append(user);
				for (String field : FIELDS) {
					line.append("&").append(field).append("=").append(data.getProperty("user." + user + "." + field, ""));
				}
				body = line.toString();
			}
		} else if (op.equals("myauthorize")) {
			String functions = data.getProperty("grant." + user + "." + appid, "");
			String function = new String(Base64.getDecoder().decode(String.valueOf(p.get("functionid"))), StandardCharsets.UTF_8);
			status = ticket != null && Arrays.asList(functions.split(",")).contains(function) ? 200 : 403;
		} else if (op.equals("myaudit")) {
			status = ticket != null ? 200 : 401;
			if (ticket != null) {
				System.out.println(new StringBuffer("AUDIT user=").append(user).append(" appid=").append(appid)
						.append(" type=").append(p.get("operatetype")).append(" info=").append(p.get("operateinfo"))
						.append(" status=").append(p.get("operatestaus")).append(" codetype=").append(p.get("codetype")));
			}
		} else if (op.equals("loginout")) {
			String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
			for (String c : cookie.split(";\\s*")) {
				String sessionUser = c.startsWith(SESSION + "=") ? sessions.remove(c.substring(SESSION.length() + 1)) : null;
				if (sessionUser != null) {
					tickets.remove(sessionUser);
				}
			}
			body = "<html><body>已退出</body></html>";
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		} else {
			status = 400;
			body = "unknown operation";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
		if (status != 302) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	/** 解析查询串或表单；Base64 的 url 与 functionid 中的 + 保持为 +。 */
	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : String.valueOf(query).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				String value = kv[0].equals("url") || kv[0].equals("functionid") ? kv[1].replace("+", "%2B") : kv[1];
				map.put(kv[0], URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String md5(String s) throws IOException {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
