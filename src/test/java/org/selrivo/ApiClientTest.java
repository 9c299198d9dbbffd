/*
 * Checks MyHttpConnection against the stub server. post() sends one request through the client and
 * idles the main looper until the handler holds exactly one reply Bundle, read through its "type",
 * "state" and "content" keys. The URL helpers are pinned to the exact strings they build from
 * server_resource_url.
 */
package org.selrivo;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;

import host.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The API client hands each reply to the handler as type, state and content. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	final List<Bundle> replies = new ArrayList<Bundle>();
	/**
	 * The handler is bound to the main looper, so replies reach the list only while waitFor idles
	 * it.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(msg.getData());
		}
	};

	@Before
	public void setUp() {
		Device.server();
	}

	Bundle post(int type, RequestParams params) throws Exception {
		// The list is cleared first, so the wait below counts only this request's reply.
		replies.clear();
		new MyHttpConnection().post(RuntimeEnvironment.getApplication(), type, params, handler);
		Device.waitFor(() -> replies.size() == 1);
		return replies.get(0);
	}

	@Test
	public void repliesReachTheHandlerWithTheirState() throws Exception {
		RequestParams login = new RequestParams();
		login.put("phone", "13800000001");
		login.put("pass", "111111");
		Bundle ok = post(MyHttpConnection.loginUser, login);
		// The reply carries the request type back, and the login content is the server's JSON with
		// result "1".
		assertEquals(MyHttpConnection.loginUser, ok.getInt("type"));
		assertEquals(MyHttpConnection.NET_RESULT_OK, ok.getInt("state"));
		assertEquals("1", JSON.parseObject(ok.getString("content")).getString("result"));

		// an endpoint the server does not answer is a server error
		assertEquals(MyHttpConnection.NET_RESULT_ERROR_SERVER, post(MyHttpConnection.getHelpList, null).getInt("state"));

		// an upload of a file that is not there never reaches the server
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = "/no/such/photo.png";
		replies.clear();
		con.post(RuntimeEnvironment.getApplication(), MyHttpConnection.uploadUserImage, null, handler);
		Device.waitFor(() -> replies.size() == 1);
		assertEquals(MyHttpConnection.NET_RESULT_ERROR_CONTENT, replies.get(0).getInt("state"));
	}

	@Test
	public void urlHelpers() {
		String res = MyHttpConnection.server_resource_url;
		// The expected strings fix the path formats. Size 0 asks for the _raw variant, a sized
		// photo keeps its name, and a video thumbnail swaps .mp4 for .jpg. A name without an
		// extension gives an empty raw path.
		assertEquals(res + "uploads/user/group2/user1002/photo.png?ts=", MyHttpConnection.getPortraitURL(1002, 0, false, 0, 0));
		assertEquals(res + "uploads/group7/group7.png?ts=", MyHttpConnection.getLargePortraitURL(7, 1, false, 0, 0));
		assertEquals(res + "a/b_raw.jpg", MyHttpConnection.getPhotoURL("a/b.jpg", 0, 0));
		assertEquals(res + "a/b.jpg", MyHttpConnection.getPhotoURL("a/b.jpg", 80, 80));
		assertEquals(res + "v/c.jpg", MyHttpConnection.getVideoThumbnailURL("v/c.mp4", 0, 0));
		assertEquals("", MyHttpConnection.getRawImagePath("noext"));
		assertEquals("/sd/v.jpg", MyHttpConnection.getLocalVideoThumbnail("/sd/v.mp4"));
	}
}
