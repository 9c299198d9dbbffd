package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.UserItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

import stubserver.ChatServer;

/**
 * The host's part, shared by the tests and the start: the stub server on this machine with the
 * app's server setting pointed at it, the main looper run until an answer lands, the next
 * activity the app started brought up, and the texts a screen shows.
 */
public final class Device {
	private static ChatServer server;

	private Device() {
	}

	/** Starts the stub server once (before the app reads its setting) and resets its data. */
	public static ChatServer server() {
		if (server == null) {
			server = ChatServer.start("127.0.0.1", 0);
			System.setProperty("yunlong.server", server.url());
		}
		server.reset();
		return server;
	}

	/** The local store as the start screen leaves it: the database asset copied into place. */
	public static void database() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File f = app.getDatabasePath(Macro.DB_NAME);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), readAll(app.getAssets().open(Macro.ASSETS_NAME)));
	}

	/**
	 * Signs a user of the stub server's data in, as the login screen leaves it (after the start):
	 * the user with the password in MyGlobal, saved, and in the local accounts table.
	 */
	public static UserItem signIn(String phone, String password) throws Exception {
		database();
		HttpURLConnection con = (HttpURLConnection) new URL(MyHttpConnection.server_api_url + "loginUser").openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(("phone=" + phone + "&pass=" + password + "&installId=&platformId=41").getBytes("UTF-8"));
		JSONObject reply = JSON.parseObject(new String(readAll(con.getInputStream()), "UTF-8"));
		MyGlobal myglobal = (MyGlobal) RuntimeEnvironment.getApplication();
		myglobal.user.setPropertys(reply.getJSONObject("userInfo"));
		myglobal.user.setUserPassword(password);
		MyUtil.saveUserInfo(myglobal);
		DBUtil.updateUser(myglobal, myglobal.user, true);
		return myglobal.user;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Brings up the activity the app started last, as the device would, or null if none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() throws Exception {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (it == null || it.getComponent() == null) return null;
		Class<T> c = (Class<T>) Class.forName(it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** The texts shown on the screen, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence s = ((TextView) v).getText();
			if (s != null && s.toString().trim().length() > 0) out.add(s.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}
