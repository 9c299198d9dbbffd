/*
 * Robolectric tests of the me tab, the profile editor, photo upload and the settings screen. The
 * me tab's rows open shop pages in a web view whose URLs carry an empty customer id, an encoded
 * user id and a password hash. The editor saves its fields, and the tab shows them after resuming.
 * Settings writes each switch to preferences at once, and logout ends the session both when the
 * server accepts it and when it reports the session expired.
 */
package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import host.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

@RunWith(RobolectricTestRunner.class)
public class MeTest {
	MyGlobal app;

	@Before
	public void setUp() {
		Device.server();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
	}

	@Test
	public void meTabShowsTheProfileAndOpensItsPages() throws Exception {
		Device.signIn("13800000002", "222222");
		wodeActivity me = Robolectric.buildActivity(wodeActivity.class).setup().get();
		assertEquals("李娜", text(me, R.id.tvName));
		assertEquals("上海市浦东新区", text(me, R.id.tvLoc));
		// An empty signature hides its row.
		assertEquals(View.GONE, me.findViewById(R.id.tvSign).getVisibility());

		int[] rows = {R.id.llAddress, R.id.llDingdan, R.id.llHuiyuan, R.id.llPaypwd};
		String[] pages = {"my_address.php?a_type=-1&", "orderlist_new.php?", "personal_center.php?", "modify_password.php?"};
		for (int i = 0; i < rows.length; i++) {
			me.findViewById(rows[i]).performClick();
			Intent it = shadowOf(me).getNextStartedActivity();
			assertEquals(webviewActivity.class.getName(), it.getComponent().getClassName());
			String url = it.getStringExtra("page_url");
			// Every page shares the same base and empty customer id; the user id and password
			// parts are checked separately because other parameters may sit between them.
			assertTrue(url, url.startsWith("http://shop.example/weixinpl/mshop/" + pages[i] + "customer_id=&"));
			// "0" keyed with the empty shop key (MD5 d41d8c...): 0x30 ^ 0xd4 -> "5A=="
			assertTrue(url, url.contains("&user_id=5A==&"));
			assertTrue(url, url.endsWith("&password=e3ada4b785d2c4e55969a2982ff19726"));
		}
		int[] opens = {R.id.iv_photo, R.id.ivEdit, R.id.loOption};
		// The photo and the edit icon both open the editor; the option opens settings.
		Class<?>[] screens = {modifyInfoActivity.class, modifyInfoActivity.class, settingActivity.class};
		for (int i = 0; i < opens.length; i++) {
			me.findViewById(opens[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void editProfileSavesTheFieldsAndUploadsANewPhoto() throws Exception {
		Device.signIn("13800000002", "222222");
		ActivityController<wodeActivity> me = Robolectric.buildActivity(wodeActivity.class).setup();
		me.get().findViewById(R.id.ivEdit).performClick();
		modifyInfoActivity edit = Device.next();
		EditText name = (EditText) edit.findViewById(R.id.etNickname);
		assertEquals("李娜", name.getText().toString());
		name.setText("小李");
		((EditText) edit.findViewById(R.id.etSign)).setText("加油");
		((EditText) edit.findViewById(R.id.etAddress)).setText("杭州市西湖区");
		edit.findViewById(R.id.loOption).performClick();
		// Saving finishes the editor; the password must be unchanged and the signature stored in
		// the database.
		Device.waitFor(edit::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("小李", app.user.getUserName());
		assertEquals("222222", app.user.getUserPassword());
		assertEquals("加油", DBUtil.getUserInfo(app, "13800000002", "222222").getUserSign());
		// Pausing and resuming the tab refreshes it, and a non-empty signature makes its row
		// visible.
		me.pause().resume();
		assertEquals("小李", text(me.get(), R.id.tvName));
		assertEquals("杭州市西湖区", text(me.get(), R.id.tvLoc));
		assertEquals("加油", text(me.get(), R.id.tvSign));
		assertEquals(View.VISIBLE, me.get().findViewById(R.id.tvSign).getVisibility());

		modifyInfoActivity photo = Robolectric.buildActivity(modifyInfoActivity.class).setup().get();
		photo.findViewById(R.id.btnPhoto).performClick();
		Intent pick = shadowOf(photo).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Only the round trip is checked: these bytes, written to the picked file, must come back
		// unchanged from the portrait URL.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
		File f = new File(app.getFilesDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(f);
		out.write(png);
		out.close();
		// Returning the file's URI as the content pick's result triggers the upload.
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Device.waitFor(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Reads user 2's portrait back from the server and compares it byte for byte.
		InputStream in = new URL(MyHttpConnection.getPortraitURL(2, 0, false, 0, 0)).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) got.write(b);
		in.close();
		assertArrayEquals(png, got.toByteArray());
	}

	@Test
	public void settingsStoreTheSwitchesAndLogoutEndsTheSession() throws Exception {
		Device.signIn("13800000001", "111111");
		String token = app.user.getUserToken();
		settingActivity s = Robolectric.buildActivity(settingActivity.class).setup().get();
		int[] boxes = {R.id.cbChatSound, R.id.cbChatVibrate, R.id.cbChatLogout, R.id.cbPTSound, R.id.cbPTVibrate, R.id.cbPTLogout};
		// All six switches start checked.
		for (int id : boxes) assertTrue(((CheckBox) s.findViewById(id)).isChecked());
		s.findViewById(R.id.cbPTVibrate).performClick();
		// Unticking the push-vibrate switch writes only that key; the chat key stays true, and a
		// new settings screen reads the stored value.
		assertFalse(MyUtil.getBooleanPreferences1(app, "PTSetVibrate"));
		assertTrue(MyUtil.getBooleanPreferences1(app, "chatSetVibrate"));
		settingActivity again = Robolectric.buildActivity(settingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.cbPTVibrate)).isChecked());

		// Logout finishes the screen, clears the token and returns to the splash with the login
		// buttons.
		s.findViewById(R.id.btnLogout).performClick();
		Device.waitFor(s::isFinishing);
		assertEquals("", app.user.getUserToken());
		assertLoginButtons();

		// the server no longer takes the old session: told once, back to the login buttons
		app.user.setUserToken(token);
		again.findViewById(R.id.btnLogout).performClick();
		Device.waitFor(again::isFinishing);
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertLoginButtons();
		// Only one splash start is queued, so the expired session does not open the login twice.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private void assertLoginButtons() {
		// Consumes the next start on the application, so each call checks a separate start.
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(splashActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("call_type", 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
