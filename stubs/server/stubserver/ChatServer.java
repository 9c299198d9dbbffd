/*
 * Stands in for the chat service's server (the YAChatManage API under clientAPI/ and its
 * resources/), which cannot be had here. It answers only the requests the app makes, from state
 * kept in memory: that state starts from data.json beside this file and is changed by the
 * requests. Point the app at it with the system property yunlong.server = url().
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class ChatServer implements HttpHandler {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final String API = "/YAChatManage/clientAPI/";
	static final String RES = "/YAChatManage/resources/";
	static final String HELP = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>投诉须知</title></head><body>"
			+ "<h3>投诉须知</h3>"
			+ "<p>1. 请选择与事实相符的投诉原因，可补充说明具体情况。</p>"
			+ "<p>2. 平台收到投诉后会核实聊天记录，核实属实的账号将被警告或限制使用。</p>"
			+ "<p>3. 恶意投诉他人的，平台将对投诉人作相应处理。</p>"
			+ "</body></html>";

	HttpServer server;
	ExecutorService executor;
	Random random = new SecureRandom();
	JSONObject data;						// users, groups, messages, articles
	Map<String, JSONObject> tokens;			// userToken -> {userIdx, installId}
	Map<String, byte[]> files;				// uploaded files by path under resources/
	public JSONArray reports;				// what the app reported

	public static ChatServer start(String host, int port) {
		ChatServer s = new ChatServer();
		s.reset();
		try {
			s.server = HttpServer.create(new InetSocketAddress(host, port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.server.createContext("/YAChatManage/", s);
		s.executor = Executors.newFixedThreadPool(8);
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Reloads the state from data.json: logins, uploads and reports are dropped. */
	public synchronized void reset() {
		try {
			data = JSON.parseObject(new String(readData("data.json"), UTF8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tokens = new HashMap<String, JSONObject>();
		files = new HashMap<String, byte[]>();
		reports = new JSONArray();
	}

	public static void main(String[] args) {
		ChatServer s = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.url());
	}

	/** A file beside this class, in stubs/server/stubserver. */
	static byte[] readData(String name) throws IOException {
		InputStream in = new FileInputStream(new File("stubs/server/stubserver", name));
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith(RES)) {
				byte[] file = resource(path.substring(RES.length()));
				if (file == null) {
					send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(UTF8));
				} else {
					send(ex, 200, path.endsWith(".html") ? "text/html; charset=UTF-8" : path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
				}
				return;
			}
			if (path.equals(API + "reportHelpView")) {
				send(ex, 200, "text/html; charset=UTF-8", HELP.getBytes(UTF8));
				return;
			}
			JSONObject out = null;
			if (path.startsWith(API) && ex.getRequestMethod().equals("POST")) {
				Map<String, Object> p = params(ex.getRequestHeaders().getFirst("Content-Type"), body);
				synchronized (this) {
					out = api(path.substring(API.length()), p);
				}
			}
			if (out == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(UTF8));
			} else {
				send(ex, 200, "application/json; charset=UTF-8", JSON.toJSONString(out).getBytes(UTF8));
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	synchronized byte[] resource(String rel) {
		if (files.containsKey(rel)) {
			return files.get(rel);
		}
		if (rel.equals("app_agreement.html")) {
			try {
				return readData(rel);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/** Form fields as strings; a multipart part with a filename as its bytes. */
	static Map<String, Object> params(String type, byte[] body) throws IOException {
		Map<String, Object> p = new HashMap<String, Object>();
		if (type != null && type.startsWith("multipart/form-data")) {
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (bm.find()) {
				multipart(body, bm.group(1), p);
			}
			return p;
		}
		for (String pair : new String(body, UTF8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	static void multipart(byte[] body, String boundary, Map<String, Object> p) {
		byte[] delim = ("--" + boundary).getBytes(UTF8);
		Pattern namePattern = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, UTF8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher m = namePattern.matcher(head);
			if (m.find()) {
				p.put(m.group(1), head.contains("filename=") ? value : new String(value, UTF8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j]) {
				j++;
			}
			if (j == b.length) {
				return i;
			}
		}
		return -1;
	}

	static String str(Map<String, Object> p, String name) {
		Object v = p.get(name);
		return v instanceof String ? ((String) v).trim() : "";
	}

	static long num(Map<String, Object> p, String name) {
		try {
			return Long.parseLong(str(p, name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static JSONObject ok() {
		JSONObject o = new JSONObject(true);
		o.put("result", "1");
		return o;
	}

	static JSONObject fail(String result, String msg) {
		JSONObject o = new JSONObject(true);
		o.put("result", result);
		o.put("msg", msg);
		return o;
	}

	JSONObject api(String name, Map<String, Object> p) {
		if (name.equals("loginUser")) {
			JSONObject u = userByPhone(str(p, "phone"));
			if (u == null || !u.getString("pass").equals(str(p, "pass"))) {
				return fail("0", "手机号码或密码错误");
			}
			return withUser(u, login(u, str(p, "installId")));
		}
		if (name.equals("sendSMS")) {
			String phone = str(p, "phone");
			if (!phone.matches("1\\d{10}")) {
				return fail("0", "手机号码不正确");
			}
			if (userByPhone(phone) != null) {
				return fail("0", "该手机号码已注册");
			}
			JSONObject o = ok();
			o.put("code", String.format("%06d", random.nextInt(1000000)));
			return o;
		}
		if (name.equals("registerUser")) {
			String phone = str(p, "phone");
			String suggest = str(p, "suggest");
			JSONObject parent = userByPhone(suggest);
			if (!phone.matches("1\\d{10}")) {
				return fail("0", "手机号码不正确");
			}
			if (userByPhone(phone) != null) {
				return fail("0", "该手机号码已注册");
			}
			if (str(p, "pass").length() == 0 || str(p, "nickname").length() == 0) {
				return fail("0", "请输入密码和昵称");
			}
			if (suggest.length() > 0 && parent == null) {
				return fail("0", "推荐人不存在");
			}
			JSONObject u = new JSONObject(true);
			u.put("userIdx", nextIdx("users", "userIdx"));
			u.put("phone", phone);
			u.put("pass", str(p, "pass"));
			u.put("name", str(p, "nickname"));
			u.put("sign", "");
			u.put("address", "");
			u.put("referrer", parent == null ? 0 : parent.getLongValue("userIdx"));
			u.put("isNew", 1);
			data.getJSONArray("users").add(u);
			return withUser(u, login(u, str(p, "installId")));
		}
		List<String> known = Arrays.asList("setUserInfo", "uploadUserImage", "logoutUser", "getFriendList", "makeGroup",
				"addDelGroupUser", "addGroupToContact", "getGroupMember", "getFriendMsgInfo", "getGroupMsgInfo",
				"getPlatformMsgInfo", "getNewsInfo", "getLastNewsList", "setUserReport");
		if (!known.contains(name)) {
			return null;
		}
		String token = str(p, "userToken");
		JSONObject me = tokens.containsKey(token) ? user(tokens.get(token).getLongValue("userIdx")) : null;
		if (me == null) {
			return fail("-1", "登录已失效，请重新登录");
		}
		long myIdx = me.getLongValue("userIdx");
		JSONObject o = ok();
		if (name.equals("setUserInfo")) {
			String[][] fields = {{"userName", "name"}, {"userSign", "sign"}, {"userAddress", "address"}};
			for (String[] f : fields) {
				if (p.containsKey(f[0])) {
					me.put(f[1], str(p, f[0]));
				}
			}
			return withUser(me, token);
		} else if (name.equals("uploadUserImage")) {
			if (!(p.get("file") instanceof byte[])) {
				return fail("0", "请选择图片");
			}
			String dir = "uploads/user/group" + myIdx % 1000 + "/user" + myIdx + "/";
			files.put(dir + "photo.png", (byte[]) p.get("file"));
			files.put(dir + "photo_raw.png", (byte[]) p.get("file"));
		} else if (name.equals("logoutUser")) {
			tokens.remove(token);
		} else if (name.equals("getFriendList")) {
			JSONArray list = new JSONArray();
			for (JSONObject u : all("users")) {
				if (u.getLongValue("referrer") == myIdx) {
					list.add(friend(u));
				}
			}
			o.put("friendList", list);
			JSONObject parent = user(me.getLongValue("referrer"));
			if (parent != null) {
				o.put("patInfo", friend(parent));
			}
		} else if (name.equals("makeGroup")) {
			List<Long> ids = idxList(str(p, "idxList"));
			if (str(p, "groupName").length() == 0) {
				return fail("0", "请输入群名称");
			}
			if (ids == null) {
				return fail("0", "用户不存在");
			}
			if (ids.isEmpty()) {
				return fail("0", "请选择群成员");
			}
			JSONArray members = new JSONArray();
			members.add(myIdx);
			for (Long idx : ids) {
				if (!members.contains(idx)) {
					members.add(idx);
				}
			}
			JSONObject g = new JSONObject(true);
			g.put("groupIdx", nextIdx("groups", "groupIdx"));
			g.put("groupName", str(p, "groupName"));
			g.put("makeTime", System.currentTimeMillis() + "");
			g.put("members", members);
			g.put("saved", new JSONArray());
			data.getJSONArray("groups").add(g);
			o.put("groupIdx", g.getLongValue("groupIdx"));
		} else if (name.equals("addDelGroupUser") || name.equals("addGroupToContact") || name.equals("getGroupMember")) {
			JSONObject g = find("groups", "groupIdx", num(p, "groupIdx"));
			if (g == null || !isMember(g, myIdx)) {
				return fail("0", "您不是该群成员");
			}
			if (name.equals("addDelGroupUser")) {
				List<Long> ids = idxList(str(p, "idxList"));
				if (ids == null) {
					return fail("0", "用户不存在");
				}
				if (ids.isEmpty()) {
					return fail("0", "请选择群成员");
				}
				for (Long idx : ids) {
					if (!isMember(g, idx)) {
						g.getJSONArray("members").add(idx);
					}
				}
			} else if (name.equals("addGroupToContact")) {
				if (!isIn(g.getJSONArray("saved"), myIdx)) {
					g.getJSONArray("saved").add(myIdx);
				}
			} else {
				JSONArray list = new JSONArray();
				for (Object idx : g.getJSONArray("members")) {
					JSONObject u = user(((Number) idx).longValue());
					JSONObject m = new JSONObject(true);
					m.put("userIdx", u.getLongValue("userIdx"));
					m.put("userName", u.getString("name"));
					m.put("userAddress", u.getString("address"));
					m.put("userPhone", u.getString("phone"));
					list.add(m);
				}
				o.put("memberList", list);
			}
		} else if (name.equals("getFriendMsgInfo")) {
			JSONObject m = find("friendMsgs", "msgIdx", num(p, "msgIdx"));
			if (m == null || (m.getLongValue("senderIdx") != myIdx && m.getLongValue("receiverIdx") != myIdx)) {
				return fail("0", "消息不存在");
			}
			if (m.getLongValue("receiverIdx") == myIdx) {
				m.put("read", 1);
			}
			JSONObject info = msg(m, "senderIdx", "receiverIdx");
			info.put("senderName", user(m.getLongValue("senderIdx")).getString("name"));
			o.put("msgInfo", info);
		} else if (name.equals("getGroupMsgInfo")) {
			JSONObject m = find("groupMsgs", "msgIdx", num(p, "msgIdx"));
			JSONObject g = find("groups", "groupIdx", num(p, "groupIdx"));
			if (m == null || g == null || m.getLongValue("groupIdx") != g.getLongValue("groupIdx") || !isMember(g, myIdx)) {
				return fail("0", "消息不存在");
			}
			if (!isIn(m.getJSONArray("readBy"), myIdx)) {
				m.getJSONArray("readBy").add(myIdx);
			}
			JSONObject info = msg(m, "senderIdx", "groupIdx");
			info.put("senderName", user(m.getLongValue("senderIdx")).getString("name"));
			info.put("groupName", g.getString("groupName"));
			o.put("msgInfo", info);
		} else if (name.equals("getPlatformMsgInfo")) {
			JSONObject m = find("platformMsgs", "msgIdx", num(p, "msgIdx"));
			if (m == null || m.getLongValue("platformIdx") != num(p, "platformId")) {
				return fail("0", "消息不存在");
			}
			o.put("msgInfo", msg(m, "senderIdx", "platformIdx"));
		} else if (name.equals("getNewsInfo")) {
			JSONObject n = find("news", "newsIdx", num(p, "newsIdx"));
			if (n == null) {
				return fail("0", "文章不存在");
			}
			JSONArray list = new JSONArray();
			for (Object a : n.getJSONArray("articles")) {
				JSONObject item = new JSONObject(true);
				item.put("newsIdx", n.getLongValue("newsIdx"));
				item.putAll((JSONObject) a);
				list.add(item);
			}
			o.put("newsInfo", list);
		} else if (name.equals("getLastNewsList")) {
			o.put("msgList", lastNews(myIdx));
		} else if (name.equals("setUserReport")) {
			if (user(num(p, "friendIdx")) == null) {
				return fail("0", "用户不存在");
			}
			JSONObject r = new JSONObject(true);
			r.put("userIdx", myIdx);
			r.put("friendIdx", num(p, "friendIdx"));
			r.put("content", str(p, "content"));
			r.put("date", System.currentTimeMillis() + "");
			reports.add(r);
		}
		return o;
	}

	/** A fresh token for the user; an older login of the same user on the same install stops working. */
	String login(JSONObject u, String installId) {
		Iterator<JSONObject> it = tokens.values().iterator();
		while (it.hasNext()) {
			JSONObject t = it.next();
			if (installId.length() > 0 && t.getLongValue("userIdx") == u.getLongValue("userIdx") && installId.equals(t.getString("installId"))) {
				it.remove();
			}
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b) {
			token.append(String.format("%02x", x));
		}
		JSONObject t = new JSONObject();
		t.put("userIdx", u.getLongValue("userIdx"));
		t.put("installId", installId);
		tokens.put(token.toString(), t);
		return token.toString();
	}

	JSONObject withUser(JSONObject u, String token) {
		JSONObject parent = user(u.getLongValue("referrer"));
		JSONObject info = new JSONObject(true);
		info.put("actionIndex", u.getLongValue("userIdx"));
		info.put("userPhone", u.getString("phone"));
		info.put("userName", u.getString("name"));
		info.put("userSign", u.getString("sign"));
		info.put("userAddress", u.getString("address"));
		info.put("parentPhone", parent == null ? "" : parent.getString("phone"));
		info.put("userToken", token);
		JSONObject o = ok();
		o.put("userInfo", info);
		return o;
	}

	JSONObject friend(JSONObject u) {
		JSONObject parent = user(u.getLongValue("referrer"));
		JSONObject f = new JSONObject(true);
		f.put("userIdx", u.getLongValue("userIdx"));
		f.put("userName", u.getString("name"));
		f.put("title", "");
		f.put("userPhone", u.getString("phone"));
		f.put("userSign", u.getString("sign"));
		f.put("patName", parent == null ? "" : parent.getString("name"));
		f.put("parentPhone", parent == null ? "" : parent.getString("phone"));
		f.put("pinyin", pinyin(u.getString("name")));
		f.put("is_new", u.getIntValue("isNew"));
		return f;
	}

	/** A stored message in the app's field names; the two other ids keep their own keys. */
	static JSONObject msg(JSONObject m, String from, String to) {
		JSONObject info = new JSONObject(true);
		info.put("msgIdx", m.getLongValue("msgIdx"));
		info.put("fileType", m.getIntValue("fileType"));
		info.put(from, m.getLongValue(from));
		info.put(to, m.getLongValue(to));
		info.put("msgContent", m.getString("msgContent"));
		info.put("extra", m.getString("extra"));
		info.put("msgDate", m.getString("msgDate"));
		return info;
	}

	/** Latest message of each one-to-one and group conversation of the user, with its unread count. */
	JSONArray lastNews(long myIdx) {
		Map<Long, JSONObject> last = new LinkedHashMap<Long, JSONObject>();
		Map<Long, Integer> unread = new HashMap<Long, Integer>();
		for (JSONObject m : all("friendMsgs")) {
			long other;
			if (m.getLongValue("senderIdx") == myIdx) {
				other = m.getLongValue("receiverIdx");
			} else if (m.getLongValue("receiverIdx") == myIdx) {
				other = m.getLongValue("senderIdx");
				if (m.getIntValue("read") == 0) {
					unread.put(other, (unread.containsKey(other) ? unread.get(other) : 0) + 1);
				}
			} else {
				continue;
			}
			if (!last.containsKey(other) || date(m) >= date(last.get(other))) {
				last.put(other, m);
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Map.Entry<Long, JSONObject> e : last.entrySet()) {
			JSONObject item = newsItem(myIdx, e.getKey(), 0, e.getValue(), unread.containsKey(e.getKey()) ? unread.get(e.getKey()) : 0);
			item.put("userName", user(e.getKey()).getString("name"));
			list.add(item);
		}
		for (JSONObject g : all("groups")) {
			if (!isMember(g, myIdx)) {
				continue;
			}
			JSONObject lastMsg = null;
			int count = 0;
			for (JSONObject m : all("groupMsgs")) {
				if (m.getLongValue("groupIdx") != g.getLongValue("groupIdx")) {
					continue;
				}
				if (m.getLongValue("senderIdx") != myIdx && !isIn(m.getJSONArray("readBy"), myIdx)) {
					count++;
				}
				if (lastMsg == null || date(m) >= date(lastMsg)) {
					lastMsg = m;
				}
			}
			if (lastMsg != null) {
				JSONObject item = newsItem(myIdx, g.getLongValue("groupIdx"), 1, lastMsg, count);
				item.put("groupName", g.getString("groupName"));
				list.add(item);
			}
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(date(b), date(a));
			}
		});
		return new JSONArray(new ArrayList<Object>(list));
	}

	static JSONObject newsItem(long myIdx, long target, int isGroup, JSONObject m, int count) {
		JSONObject item = new JSONObject(true);
		item.put("receiverIdx", myIdx);
		item.put("senderIdx", target);
		item.put("isGroup", isGroup);
		item.put("msgContent", m.getString("msgContent"));
		item.put("fileType", m.getIntValue("fileType"));
		item.put("extra", m.getString("extra"));
		item.put("msgCount", count);
		item.put("msgDate", m.getString("msgDate"));
		return item;
	}

	static long date(JSONObject m) {
		return Long.parseLong(m.getString("msgDate"));
	}

	List<JSONObject> all(String table) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray(table)) {
			list.add((JSONObject) o);
		}
		return list;
	}

	JSONObject find(String table, String key, long idx) {
		for (JSONObject o : all(table)) {
			if (o.getLongValue(key) == idx) {
				return o;
			}
		}
		return null;
	}

	JSONObject user(long idx) {
		return find("users", "userIdx", idx);
	}

	JSONObject userByPhone(String phone) {
		for (JSONObject u : all("users")) {
			if (u.getString("phone").equals(phone)) {
				return u;
			}
		}
		return null;
	}

	long nextIdx(String table, String key) {
		long max = 0;
		for (JSONObject o : all(table)) {
			max = Math.max(max, o.getLongValue(key));
		}
		return max + 1;
	}

	/** "12,34" as user ids; null when one of them is not a user. */
	List<Long> idxList(String s) {
		List<Long> ids = new ArrayList<Long>();
		for (String part : s.split(",")) {
			if (part.trim().length() == 0) {
				continue;
			}
			try {
				long idx = Long.parseLong(part.trim());
				if (user(idx) == null) {
					return null;
				}
				ids.add(idx);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return ids;
	}

	static boolean isIn(JSONArray a, long idx) {
		for (Object o : a) {
			if (((Number) o).longValue() == idx) {
				return true;
			}
		}
		return false;
	}

	static boolean isMember(JSONObject g, long idx) {
		return isIn(g.getJSONArray("members"), idx);
	}

	static String pinyin(String name) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder b = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
			}
			b.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
		}
		return b.toString();
	}
}
