// 替身服务器（stand-in）：代替 App 的后端（api.example、api.study-app.example、mobi.service.example、
// mobi.videoservice.example、https 的 mobi.vendor-app.example）、媒体主机 media.example 和微信网页接口
// api.weixin.qq.com。只用 JDK，在项目根目录运行：java stubs/server/StandInServer.java <端口>
// 只监听 127.0.0.1，既当 HTTP 代理（绝对地址请求；CONNECT 后自己做 TLS），也直接答普通请求。
// 状态由 stubs/server/seed.txt 播种，保存在内存里；AES 密钥取自 src/main/assets/key_.bin。
// 密钥库（生成一次，已提交）：
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500
//     -dname "CN=mobi.vendor-app.example" -ext "SAN=DNS:mobi.vendor-app.example,DNS:api.weixin.qq.com"
//     -storetype PKCS12 -keystore stubs/server/standin-server.p12 -storepass changeit -keypass changeit
//   keytool -exportcert -alias standin -keystore stubs/server/standin-server.p12 -storepass changeit -file standin.crt
//   keytool -importcert -noprompt -alias standin -file standin.crt -storetype JKS
//     -keystore stubs/server/standin-trust.jks -storepass changeit

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.awt.Color;
import java.awt.image.BufferedImage;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
	static final String MEDIA = "http://media.example";
	static final Map<String, String> cities = new LinkedHashMap<>();
	static final Map<String, User> users = new LinkedHashMap<>(); // userId → 用户
	static final Map<String, User> sessions = new HashMap<>(); // sid → 用户
	static final Map<String, User> bindings = new HashMap<>(); // domain:domain_uid → 用户
	static final Map<String, String[]> wxAccounts = new HashMap<>();
	static final Map<String, String> wxTokens = new HashMap<>(); // access_token → openid
	static final Map<String, String[]> subjects = new LinkedHashMap<>();
	static final List<String[]> offers = new ArrayList<>();
	static final Map<String, Stage> stages = new LinkedHashMap<>();
	static final Map<String, Lesson> lessons = new HashMap<>();
	static final Set<String> noDownload = new HashSet<>();
	static final List<Object> feedback = new ArrayList<>();
	static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
	static final Resp NOT_FOUND = new Resp(404, "text/plain", "not found".getBytes(UTF_8));
	static String[] version;
	static String guestCity, guestAs;
	static byte[] key;
	static SSLContext tls;
	static int nextUserId = 1, nextRecordId = 1;

	static class User {
		String id, name, pass, realName, city, as;
		int sex;
		final Map<String, Map<String, Object>> progress = new HashMap<>(); // 课时 nodeId → 进度记录
		final Map<String, String> onLearning = new HashMap<>(); // 科目 id → 在学课时
	}

	static class Stage {
		String id, subjectId, isNew, name;
		int chapters, units;
		final List<Object> tree = new ArrayList<>();
		final List<String> lessonIds = new ArrayList<>();
	}

	record Lesson(String id, String subjectId, int segments, boolean free) {}

	record Resp(int code, String type, byte[] body) {}

	record Req(String host, Map<String, String> params, Map<String, String> headers) {
		String get(String k) {
			return params.get(k);
		}
	}

	static class Err extends RuntimeException {
		final int code;

		Err(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final Map<String, Function<Req, Object>> API = Map.ofEntries(
			Map.entry("/common/login", StandInServer::login),
			Map.entry("/common/logout", StandInServer::logout),
			Map.entry("/tpconn/thirdOperation", StandInServer::thirdLogin),
			Map.entry("/sns/get_user_info", StandInServer::userInfo),
			Map.entry("/sns/get_user_headimage", StandInServer::headImage),
			Map.entry("/shark/gaokao/getAllCityInfo", StandInServer::cityInfo),
			Map.entry("/shark/gaokao/setCityAndSubject", StandInServer::setCity),
			Map.entry("/shark/gaokao/getAllSubjectsInfo", StandInServer::subjectList),
			Map.entry("/shark/gaokao/get4Stages", StandInServer::stageList),
			Map.entry("/shark/gaokao/getCourseTreeByStageId", StandInServer::courseTree),
			Map.entry("/shark/gaokao/getVideoFiles", StandInServer::videoFiles),
			Map.entry("/shark/gaokao/getProcess", StandInServer::getProcess),
			Map.entry("/shark/gaokao/saveProcess", StandInServer::saveProcess),
			Map.entry("/app/latest_ver", StandInServer::latestVersion),
			Map.entry("/app/insertfeedback", StandInServer::insertFeedback));

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		key = Files.readAllBytes(Path.of("src/main/assets/key_.bin"));
		seed(Path.of("stubs/server/seed.txt"));
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/server/standin-server.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		int port = Integer.parseInt(args.length > 0 ? args[0] : "18089");
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("stand-in server on 127.0.0.1:" + port);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s, null)).start();
		}
	}

	static void seed(Path file) throws Exception {
		for (String line : Files.readAllLines(file, UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "city" -> cities.put(f[1], f[2]);
				case "guest" -> {
					guestCity = f[1];
					guestAs = f[2];
				}
				case "user" -> {
					User u = newUser(f[1], f[2]);
					u.pass = f[3];
					u.sex = Integer.parseInt(f[5]);
					u.realName = f[6];
					u.city = f[7];
					u.as = f[8];
					sessions.put(f[4], u);
				}
				case "wx" -> wxAccounts.put(f[1], f);
				case "subject" -> subjects.put(f[1], f);
				case "offer" -> offers.add(f);
				case "stage" -> addStage(f);
				case "nodownload" -> noDownload.add(f[1]);
				case "version" -> version = f;
				default -> throw new IllegalArgumentException(line);
			}
		}
	}

	// 按“章x单元x课时”生成课程树：章 = 阶段id+序号，单元 = 章id+序号，课时 = 单元id+序号；每单元第一课免费
	static void addStage(String[] f) {
		Stage st = new Stage();
		st.subjectId = f[1];
		st.id = f[2];
		st.isNew = f[3];
		st.name = f[4];
		int[] n = Arrays.stream(f[5].split("x")).mapToInt(Integer::parseInt).toArray();
		for (int c = 1; c <= n[0]; c++) {
			List<Object> units = new ArrayList<>();
			for (int u = 1; u <= n[1]; u++) {
				List<Object> list = new ArrayList<>();
				for (int l = 1; l <= n[2]; l++) {
					String id = st.id + c + u + l;
					lessons.put(id, new Lesson(id, st.subjectId, 2 + l % 2, l == 1));
					st.lessonIds.add(id);
					list.add(o("nodeId", id, "name", "第" + l + "课", "type", "2",
							"isNew", st.isNew.equals("1") && l == n[2] ? "1" : "0", "isFree", l == 1 ? "1" : "0", "cwCode", "CW-" + id));
				}
				units.add(o("nodeId", st.id + c + u, "name", "第" + u + "单元", "type", "1", "isNew", st.isNew, "children", list));
			}
			st.tree.add(o("nodeId", st.id + c, "name", "第" + c + "章", "type", "0", "isNew", st.isNew, "children", units));
		}
		st.chapters = n[0];
		st.units = n[0] * n[1];
		stages.put(st.id, st);
	}

	static User newUser(String id, String name) {
		User u = new User();
		u.id = id;
		u.name = name;
		u.realName = "";
		u.city = guestCity;
		u.as = guestAs;
		users.put(id, u);
		nextUserId = Math.max(nextUserId, Integer.parseInt(id) + 1);
		return u;
	}

	// ---------- HTTP ----------

	static void serve(Socket s, String tunnelHost) {
		String method = "", host = tunnelHost, path = "";
		try (s) {
			InputStream in = s.getInputStream();
			String head = readHead(in);
			if (head == null) {
				return;
			}
			String[] lines = head.split("\r?\n");
			String[] rl = lines[0].split(" ");
			method = rl[0];
			String target = rl.length > 1 ? rl[1] : "/";
			Map<String, String> headers = new HashMap<>();
			for (int i = 1; i < lines.length; i++) {
				int c = lines[i].indexOf(':');
				if (c > 0) {
					headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
				}
			}
			OutputStream out = s.getOutputStream();
			if (method.equals("CONNECT")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
				out.flush();
				System.out.println("CONNECT " + target + " 200");
				String h = target.split(":")[0];
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, h, s.getPort(), true);
				ssl.setUseClientMode(false);
				serve(ssl, h);
				return;
			}
			int scheme = target.indexOf("://");
			if (scheme > 0) {
				int slash = target.indexOf('/', scheme + 3);
				host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
				target = slash < 0 ? "/" : target.substring(slash);
			} else if (host == null) {
				host = headers.getOrDefault("host", "");
			}
			host = host.replaceFirst(":\\d+$", "");
			Map<String, String> params = new HashMap<>();
			int q = target.indexOf('?');
			path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				form(target.substring(q + 1), params);
			}
			int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			form(new String(in.readNBytes(len), UTF_8), params);
			Resp r = route(path, new Req(host, params, headers));
			System.out.println(method + " " + host + path + " " + r.code);
			out.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + r.type
					+ "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
			System.out.println(method + " " + host + path + " failed: " + e);
		}
	}

	// 逐字节读到空行为止（不多读，CONNECT 之后的 TLS 字节留在套接字里）；头部按 ISO-8859-1 宽松解析
	static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c, tail = 0;
		while ((c = in.read()) != -1) {
			b.write(c);
			tail = tail << 8 | c;
			if (tail == 0x0D0A0D0A || (tail & 0xFFFF) == 0x0A0A) {
				return b.toString(ISO_8859_1).trim();
			}
		}
		return null;
	}

	static void form(String s, Map<String, String> m) {
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8);
			if (!k.isEmpty()) {
				m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
	}

	static synchronized Resp route(String path, Req q) throws Exception {
		if (path.startsWith("/v/")) {
			return media(path);
		}
		if (path.startsWith("/avatar/")) {
			String n = path.substring(8);
			return n.matches("[\\w-]+\\.png") ? new Resp(200, "image/png", pngs.computeIfAbsent(n, StandInServer::png)) : NOT_FOUND;
		}
		Object r;
		try {
			switch (path) {
				case "/sns/oauth2/access_token" -> r = wxToken(q);
				case "/sns/userinfo" -> r = wxUser(q);
				case "/standin/feedback" -> r = feedback;
				default -> {
					Function<Req, Object> f = API.get(path);
					if (f == null) {
						return NOT_FOUND;
					}
					checkSign(q.params);
					r = f.apply(q);
				}
			}
		} catch (Err e) {
			r = o("code", e.code, "message", e.getMessage());
		}
		return new Resp(200, "application/json; charset=UTF-8", json(r).getBytes(UTF_8));
	}

	// sign：除 sign 外的参数按名字排序，k=v 以 & 连接（原值），小写十六进制 MD5
	static void checkSign(Map<String, String> params) throws Exception {
		TreeMap<String, String> sorted = new TreeMap<>(params);
		String sign = sorted.remove("sign");
		StringJoiner j = new StringJoiner("&");
		sorted.forEach((k, v) -> j.add(k + "=" + v));
		if (!HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(j.toString().getBytes(UTF_8))).equals(sign)) {
			throw new Err(1000, "签名校验失败");
		}
	}

	// ---------- 后端接口 ----------

	static Map<String, Object> ok(Object obj) {
		return o("code", 0, "message", "", "obj", obj);
	}

	static User bySid(Req q) {
		User u = sessions.get(q.get("sid"));
		if (u == null) {
			throw new Err(9708, "登录已失效，请重新登录");
		}
		return u;
	}

	// 游客（没有 userId）得 null
	static User byId(Req q) {
		String id = q.get("userId");
		if (id == null) {
			return null;
		}
		User u = users.get(id);
		if (u == null) {
			throw new Err(1001, "用户不存在");
		}
		return u;
	}

	static Object session(User u) {
		String sid = "S-" + UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u);
		return o("code", 0, "message", "", "sid", sid, "userId", u.id, "userName", u.name);
	}

	static Object login(Req q) {
		for (User u : users.values()) {
			if (u.pass != null && u.name.equals(q.get("username")) && u.pass.equals(q.get("password"))) {
				return session(u);
			}
		}
		throw new Err(9706, "用户名或密码错误");
	}

	static Object logout(Req q) {
		bySid(q);
		sessions.remove(q.get("sid"));
		return o("code", 0, "message", "");
	}

	// 第三方登录：按 (domain, domain_uid) 找到或新建绑定的用户；微信的 access_token 须是本服务发出的
	static Object thirdLogin(Req q) {
		String domain = q.get("domain"), uid = q.get("domain_uid"), uname = q.get("domain_uname");
		if (!"weixin".equals(domain) && !"qq".equals(domain)) {
			throw new Err(1002, "不支持的登录方式");
		}
		if (uid == null || uid.isEmpty() || domain.equals("weixin") && !uid.equals(wxTokens.get(q.get("access_token")))) {
			throw new Err(1003, "第三方授权无效");
		}
		User u = bindings.computeIfAbsent(domain + ":" + uid, k -> {
			String id = String.valueOf(nextUserId);
			return newUser(id, uname == null || uname.isEmpty() ? id : uname);
		});
		return session(u);
	}

	static Object userInfo(Req q) {
		User u = bySid(q);
		Map<String, Object> m = o("user_id", u.id, "user_name", u.name, "nick_name", u.name, "real_name", u.realName, "sex", u.sex);
		for (String f : "email school role region1 region2 mobile_number binding_email binding_mobile qq_number address company".split(" ")) {
			m.put(f, "");
		}
		return ok(m);
	}

	static Object headImage(Req q) {
		User u = bySid(q);
		long courses = offers.stream().filter(f -> f[1].equals(u.city) && f[2].equals(u.as) && f[4].equals("1")).count();
		return ok(o("headImage1", MEDIA + "/avatar/" + u.id + ".png", "courseCount", "" + courses,
				"studentCount", "" + users.size(), "status", "1"));
	}

	static Object cityInfo(Req q) {
		User u = byId(q);
		return ok(o("defaultAS", u == null ? guestAs : u.as, "defaultCity", u == null ? guestCity : u.city,
				"sysTime", "" + System.currentTimeMillis(), "art_science", o("art", "1", "science", "2"), "cityItems", cities));
	}

	static String classType(Req q) {
		String t = q.get("classType");
		if (!"1".equals(t) && !"2".equals(t)) {
			throw new Err(1002, "文理科参数无效");
		}
		return t;
	}

	static Object setCity(Req q) {
		User u = byId(q);
		String t = classType(q), city = q.get("cityId");
		if (!cities.containsKey(city)) {
			throw new Err(1002, "城市参数无效");
		}
		if (u != null) {
			u.city = city;
			u.as = t;
		}
		return ok(null);
	}

	// 科目按 用户所存城市（游客用默认城市）+ 请求的文理 取；游客一律未购买
	static Object subjectList(Req q) {
		User u = byId(q);
		String t = classType(q), city = u == null ? guestCity : u.city;
		List<Object> list = new ArrayList<>();
		for (String[] f : offers) {
			if (f[1].equals(city) && f[2].equals(t)) {
				String[] s = subjects.get(f[3]);
				String learning = u == null ? null : u.onLearning.get(f[3]);
				String first = stages.values().stream().filter(st -> st.subjectId.equals(f[3]) && !st.lessonIds.isEmpty())
						.map(st -> st.lessonIds.get(0)).findFirst().orElse("");
				list.add(o("id", s[1], "name", s[2], "courseId", s[3], "available", u == null ? "0" : f[4],
						"expired", u == null ? "0" : f[5], "hasTry", f[6], "isFinished", learning == null ? "0" : "1",
						"onLearning", learning == null ? first : learning));
			}
		}
		return ok(o("subjects", list));
	}

	static Object stageList(Req q) {
		String subjectId = q.get("subjectId");
		if (!subjects.containsKey(subjectId)) {
			throw new Err(1004, "科目不存在");
		}
		int chapters = 0, units = 0, classes = 0;
		List<Object> list = new ArrayList<>();
		for (Stage st : stages.values()) {
			if (st.subjectId.equals(subjectId)) {
				chapters += st.chapters;
				units += st.units;
				classes += st.lessonIds.size();
				list.add(o("nodeId", st.id, "name", st.name, "isNew", st.isNew));
			}
		}
		// 没有阶段的科目答 obj null（App 提示暂无课程）
		return ok(list.isEmpty() ? null
				: o("dMap", o("chapterCount", "" + chapters, "unitCount", "" + units, "classCount", "" + classes), "stages", list));
	}

	static Object courseTree(Req q) {
		Stage st = stages.get(q.get("nodeId"));
		if (st == null) {
			throw new Err(1004, "阶段不存在");
		}
		return ok(o("chapters", st.tree));
	}

	// 免费课时谁都能看；其余要求用户所在城市该科目 available 1 且未过期。下载查询走 mobi.videoservice 主机
	static Object videoFiles(Req q) {
		User u = byId(q);
		List<Object> list = new ArrayList<>();
		for (String v : q.params.getOrDefault("vIds", "").split(",")) {
			Lesson l = lessons.get(v);
			if (l == null) {
				continue;
			}
			if (!l.free && (u == null || offers.stream().noneMatch(f -> f[1].equals(u.city) && f[3].equals(l.subjectId)
					&& f[4].equals("1") && f[5].equals("0")))) {
				throw new Err(1005, "尚未购买该课程或课程已过期");
			}
			if (q.host.startsWith("mobi.videoservice.") && noDownload.contains(v)) {
				throw new Err(1006, "该课时暂不提供下载");
			}
			list.add(o("vId", v, "url", MEDIA + "/v/" + v + "/index.m3u8"));
		}
		return ok(list);
	}

	static Object getProcess(Req q) {
		User u = byId(q);
		return ok(u == null ? null : u.progress.get(q.get("nodeId")));
	}

	static Object saveProcess(Req q) {
		User u = bySid(q);
		Lesson l = lessons.get(q.get("nodeId"));
		if (l == null) {
			throw new Err(1004, "课时不存在");
		}
		String time = q.params.getOrDefault("videoTime", "").replace(',', '.');
		if (!time.matches("\\d+(\\.\\d+)?")) {
			throw new Err(1002, "播放时间无效");
		}
		Map<String, Object> old = u.progress.get(l.id);
		u.progress.put(l.id, o("id", old == null ? "" + nextRecordId++ : old.get("id"), "userId", u.id, "nodeId", l.id,
				"courseId", q.get("courseId"), "cwCode", "CW-" + l.id, "createTime", now(), "timeRecord", time));
		u.onLearning.put(l.subjectId, l.id);
		return ok(null);
	}

	// 请求头 version 比记录的版本旧才答记录的 status（2 提示升级），否则答 1
	static Object latestVersion(Req q) {
		String[] v = version;
		return ok(o("status", older(q.headers.get("version"), v[2]) ? Integer.parseInt(v[3]) : 1, "downloadPath", v[6],
				"iconPath", v[7], "description", v[8], "sysVersion", v[2], "appId", v[1], "publishDate", v[4],
				"forceUpdateStatus", Integer.parseInt(v[5])));
	}

	static boolean older(String client, String latest) {
		if (client == null || !client.matches("\\d+(\\.\\d+)*")) {
			return false;
		}
		String[] a = client.split("\\."), b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int d = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
			if (d != 0) {
				return d < 0;
			}
		}
		return false;
	}

	static Object insertFeedback(Req q) {
		User u = bySid(q);
		String text = q.get("errorDescription");
		if (text == null || text.isBlank()) {
			throw new Err(1002, "反馈内容不能为空");
		}
		feedback.add(o("userId", u.id, "errorDescription", text, "time", now()));
		return ok(1);
	}

	// ---------- 微信网页接口：code 形如 "wxcode-" + openid + "-" + 随机串 ----------

	static Object wxToken(Req q) {
		// appid, secret and grant_type are not read, and a code may be used again, while WeChat
		// checks them and accepts each code only once.
		String code = q.params.getOrDefault("code", "");
		int end = code.indexOf('-', 7);
		String openid = code.startsWith("wxcode-") && end > 7 ? code.substring(7, end) : "";
		if (!wxAccounts.containsKey(openid)) {
			return o("errcode", 40029, "errmsg", "invalid code");
		}
		// Tokens kept here never expire despite expires_in 7200, while WeChat's access tokens
		// lapse after that many seconds.
		String token = "WXAT-" + UUID.randomUUID();
		wxTokens.put(token, openid);
		// The refresh_token is not stored and no refresh endpoint is served, while WeChat accepts
		// it at its own refresh path.
		return o("access_token", token, "expires_in", 7200, "refresh_token", "WXRT-" + UUID.randomUUID(), "openid", openid,
				"scope", "snsapi_userinfo");
	}

	static Object wxUser(Req q) {
		String openid = wxTokens.get(q.get("access_token"));
		if (openid == null || !openid.equals(q.get("openid"))) {
			return o("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
		}
		String[] a = wxAccounts.get(openid);
		// No privilege list is returned, while WeChat's userinfo answer includes one.
		return o("openid", openid, "nickname", a[2], "sex", Integer.parseInt(a[3]), "province", a[4], "city", a[5],
				"country", a[6], "headimgurl", MEDIA + "/avatar/" + openid + ".png", "unionid", a[7]);
	}

	// ---------- 媒体：/v/key.bin，/v/<课时>/index.m3u8，/v/<课时>/<课时>_<序号>.ts ----------

	static Resp media(String path) throws Exception {
		if (path.equals("/v/key.bin")) {
			return new Resp(200, "application/octet-stream", key);
		}
		String[] p = path.split("/");
		Lesson l = p.length == 4 ? lessons.get(p[2]) : null;
		if (l == null) {
			return NOT_FOUND;
		}
		if (p[3].equals("index.m3u8")) {
			StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
					+ "#EXT-X-KEY:METHOD=AES-128,URI=\"" + MEDIA + "/v/key.bin\"\n");
			for (int i = 0; i < l.segments; i++) {
				b.append("#EXTINF:10.0,\n").append(MEDIA).append("/v/").append(l.id).append('/').append(l.id).append('_').append(i).append(".ts\n");
			}
			return new Resp(200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF_8));
		}
		if (!p[3].matches(l.id + "_\\d\\.ts") || p[3].charAt(l.id.length() + 1) - '0' >= l.segments) {
			return NOT_FOUND;
		}
		// MPEG-TS 空包，AES-128-CBC 加密；IV 为媒体序号（序号从 0 起，即段的下标）
		byte[] ts = new byte[188 * 20];
		Arrays.fill(ts, (byte) 0xFF);
		for (int i = 0; i < ts.length; i += 188) {
			ts[i] = 0x47;
			ts[i + 1] = 0x1F;
			ts[i + 3] = 0x10;
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(ByteBuffer.allocate(16).putInt(12, p[3].charAt(l.id.length() + 1) - '0').array()));
		return new Resp(200, "video/mp2t", c.doFinal(ts));
	}

	static byte[] png(String name) {
		BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.85f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				im.setRGB(x, y, rgb);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------- JSON ----------

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String json(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, x) -> j.add(json(k) + ":" + json(x)));
			return j.toString();
		}
		if (v instanceof Collection<?> c) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			c.forEach(x -> j.add(json(x)));
			return j.toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char ch : v.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
