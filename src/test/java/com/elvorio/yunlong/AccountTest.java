/*
 * Robolectric tests of the login and two-step registration screens, reached from the splash
 * screen. loginScreen saves the current version, builds the splash, lets two seconds of
 * main-looper time pass, ticks the agreement and presses login; registerScreen goes one screen
 * further. Each validation step presses a button and waits for the expected toast through told.
 * Sign-in is verified by reloading the user into the application object and reading it back from
 * the database.
 */
package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import host.Device;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The application object shared with the screens under test; assertSignedIn reads the
	 * signed-in user from it.
	 */
	MyGlobal app = (MyGlobal) RuntimeEnvironment.getApplication();
	splashActivity splash;

	@Before
	public void setUp() {
		Device.server();
	}

	/** A later start: the login buttons, the agreement ticked, login pressed. */
	loginActivity loginScreen() throws Exception {
		// This must run before the splash is built, and the two-second idle lets the splash's
		// delayed work run before its views are clicked.
		MyUtil.saveCurrentVersion(app);
		splash = Robolectric.buildActivity(splashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		splash.findViewById(R.id.cbAgreement).performClick();
		splash.findViewById(R.id.btnLogin).performClick();
		return Device.next();
	}

	registerActivity1 registerScreen() throws Exception {
		loginScreen().findViewById(R.id.tvRegister).performClick();
		return Device.next();
	}

	static void type(Activity a, int id, String text) {
		EditText et = (EditText) a.findViewById(id);
		et.setText(text);
		et.requestFocus();
		shadowOf(a).setCurrentFocus(et); // Robolectric keeps the activity's focus apart from the views'
	}

	/** Presses the button and waits for the toast it leads to. */
	static void told(Activity a, int button, String toast) throws Exception {
		// Resetting first means a toast with the same text from an earlier press cannot satisfy
		// the wait.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		Device.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits until some activity has been started on the application, then removes and returns it,
	 * so each call consumes one start.
	 */
	Intent started() throws Exception {
		Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	void assertSignedIn(long userIdx, String phone, String password) {
		// The user is recycled and loaded again through MyUtil.loadUserInfo, so the checks read
		// the reloaded values rather than what the screen left in memory.
		app.user.recycle();
		MyUtil.loadUserInfo(app);
		assertEquals(userIdx, app.user.getUserIdx());
		assertEquals(password, app.user.getUserPassword());
		// The database must return the same index for this phone and password.
		assertEquals(userIdx, DBUtil.getUserInfo(app, phone, password).getUserIdx());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loginChecksTheFieldsAndSignsIn() throws Exception {
		loginActivity login = loginScreen();
		// The checks run in order: empty phone, then empty password, then a wrong password for a
		// known phone; each toast is awaited before the next field is filled.
		told(login, R.id.btnLogin, "请输入手机号码。");
		type(login, R.id.etPhone, "13800000001");
		told(login, R.id.btnLogin, "请输入密码。");
		type(login, R.id.etPassword, "000000");
		told(login, R.id.btnLogin, "手机号码或密码错误");
		// A refused login must start nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		login.findViewById(R.id.tvRegister).performClick();
		assertEquals(registerActivity1.class.getName(), started().getComponent().getClassName());

		// The same login screen is reused after the register link is checked; its phone field
		// still holds the earlier number.
		type(login, R.id.etPassword, "111111");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertSignedIn(1, "13800000001", "111111");
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerStep1ChecksThePhoneAndSendsTheCode() throws Exception {
		registerActivity1 r1 = registerScreen();
		told(r1, R.id.btnNext, "请输入手机号码。");
		// A five-digit number is rejected as malformed, and the number that signs in elsewhere in
		// this class is rejected as already registered.
		type(r1, R.id.etPhone, "12345");
		told(r1, R.id.btnNext, "手机号码不正确。");
		type(r1, R.id.etPhone, "13800000001");
		told(r1, R.id.btnNext, "该手机号码已注册");
		assertNull(shadowOf(app).getNextStartedActivity());

		type(r1, R.id.etPhone, "13900000009");
		r1.findViewById(R.id.btnNext).performClick();
		Intent step2 = started();
		assertEquals(registerActivity2.class.getName(), step2.getComponent().getClassName());
		assertEquals("13900000009", step2.getStringExtra("phone"));
		// The code handed to step 2 must be exactly six digits.
		assertTrue(step2.getStringExtra("code").matches("\\d{6}"));
	}

	@Test
	public void registerStep2ChecksCountsDownAndRegisters() throws Exception {
		registerActivity1 r1 = registerScreen();
		type(r1, R.id.etPhone, "13900000009");
		r1.findViewById(R.id.btnNext).performClick();
		Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The start is only peeked, so it stays queued for Device.next to pick up.
		String code = shadowOf(app).peekNextStartedActivity().getStringExtra("code");
		registerActivity2 r2 = Device.next();
		Button resend = (Button) r2.findViewById(R.id.btnGet);
		// The resend button starts disabled, showing a 120-second countdown.
		assertEquals("短信验证(120s)", resend.getText().toString());
		assertFalse(resend.isEnabled());

		told(r2, R.id.btnRegister, "请输入验证码。");
		// Chooses a code that cannot match: 000001 if the real one is 000000, otherwise 000000.
		type(r2, R.id.etCode, code.equals("000000") ? "000001" : "000000");
		told(r2, R.id.btnRegister, "验证码错误。");
		type(r2, R.id.etCode, code);
		told(r2, R.id.btnRegister, "请输入密码。");
		type(r2, R.id.etPassword, "pw1234");
		told(r2, R.id.btnRegister, "请输入昵称。");
		type(r2, R.id.etNickname, "新用户");

		// At 115 seconds the countdown is still running; after 10 more (125 in all) it has run
		// out, so the button is re-enabled and relabelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(115));
		assertTrue(resend.getText().toString().startsWith("短信验证("));
		assertFalse(resend.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("重新发送", resend.getText().toString());
		assertTrue(resend.isEnabled());
		// Once the countdown has expired, registering is refused even with the right code until a
		// new one is sent.
		told(r2, R.id.btnRegister, "请重新发送验证码。");
		told(r2, R.id.btnGet, "验证码已发送");
		assertEquals("短信验证(120s)", resend.getText().toString());
		assertFalse(resend.isEnabled());
		// Resending replaces the code, so the field is refilled from the screen's own code field.
		type(r2, R.id.etCode, r2.code);

		r2.findViewById(R.id.btnRegister).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不填为顶级，是否确认提交？", shadowOf(confirm).getMessage().toString());
		// Pressing register only raises the confirmation dialog; nothing starts until its positive
		// button is pressed.
		assertNull(shadowOf(app).getNextStartedActivity());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertSignedIn(5, "13900000009", "pw1234");
		// Both registration steps must finish once the main screen starts.
		assertTrue(r1.isFinishing());
		assertTrue(r2.isFinishing());
	}
}
