/*
 * Checks the splash screen against the stub server. It covers the welcome pages on a first start,
 * the later login buttons, saved-login sign-in both online and offline, the agreement gate, and
 * the database, push id and alarm the start sets up. start() builds a fully set-up splashActivity,
 * and buttonsShown() reports whether the login button group is visible. started() advances the
 * main looper clock until the app has started an activity. The tests that go straight to login
 * call MyUtil.saveCurrentVersion first.
 */
package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import host.Device;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Device.server();
	}

	static splashActivity start() {
		return Robolectric.buildActivity(splashActivity.class).setup().get();
	}

	static boolean buttonsShown(splashActivity a) {
		return a.findViewById(R.id.llButtonGroup).getVisibility() == View.VISIBLE;
	}

	/** Runs the main looper (clock included) until the app has started an activity; its class. */
	static String started(Application app) throws Exception {
		Device.waitFor(() -> {
			// Each check advances the looper clock by 100 ms, so delayed tasks posted by the
			// splash screen come due; waitFor gives up after 15 s of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		// getNextStartedActivity also removes the intent, so a later call sees only newer starts.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartShowsWelcomePagesAndLaterStartShowsLoginButtons() throws Exception {
		splashActivity first = start();
		ViewPager pager = (ViewPager) first.findViewById(R.id.pagerWelcome);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.navi).getVisibility());
		// Moving to page index 3 shows the login buttons without any click, unlike index 2 in the
		// next test.
		pager.setCurrentItem(3);
		assertTrue(buttonsShown(first));

		// The first start leaves state behind, so this start skips the welcome pages and shows the
		// buttons only after 2 s on the looper clock.
		splashActivity later = start();
		assertEquals(View.GONE, later.findViewById(R.id.pagerWelcome).getVisibility());
		assertFalse(buttonsShown(later));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(buttonsShown(later));
	}

	@Test
	public void startButtonOnPage3ShowsLoginButtonsAndStartSetsUpDbPushAndAlarm() throws Exception {
		splashActivity first = start();
		ViewPager pager = (ViewPager) first.findViewById(R.id.pagerWelcome);
		pager.setCurrentItem(2);
		assertFalse(buttonsShown(first));
		// The pager keeps neighbouring pages as children too, so only the start button actually
		// shown, on the current page, gets clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.tvWelcomeStart);
			if (b.isShown()) b.performClick();
		}
		assertTrue(buttonsShown(first));
		assertEquals(View.GONE, start().findViewById(R.id.pagerWelcome).getVisibility());

		// The same start copies the database into place and registers for push until a client id
		// is saved. It also schedules a repeating 10000 ms alarm aimed at AlarmReceiver.
		assertTrue(app.getDatabasePath("wsy.db").length() > 0);
		Device.waitFor(() -> MyUtil.readSecurePrefer(app, "wsy_getui_cid").length() > 0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(10000, alarm.interval);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void savedLoginLogsInOrShowsTheRefusal() throws Exception {
		MyUtil.saveCurrentVersion(app);
		Device.signIn("13800000001", "111111");
		start();
		assertEquals(MainActivity.class.getName(), started(app));

		// The stored password now differs from the server's. The automatic login therefore gets
		// the server's refusal as a toast, the buttons are shown and no activity starts.
		MyUtil.putStringPreferences(app, "userPassword", "999999");
		splashActivity refused = start();
		Device.waitFor(() -> "手机号码或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(buttonsShown(refused));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void offlineStartLogsInFromLocalUsers() throws Exception {
		MyUtil.saveCurrentVersion(app);
		Device.signIn("13800000002", "222222");
		// an older password, stored here but refused by the server: only the local table accepts it
		DBUtil.updateUserPass(app, 2, "999999");
		MyUtil.putStringPreferences(app, "userPassword", "999999");
		// With no active network, the start checks the local accounts table instead of the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals(MainActivity.class.getName(), started(app));

		// This password matches neither the table nor the server, so after 1.5 s the buttons show
		// and nothing starts.
		MyUtil.putStringPreferences(app, "userPassword", "888888");
		splashActivity refused = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(buttonsShown(refused));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loginNeedsTheAgreementTickedAndTheLinkOpensIt() throws Exception {
		MyUtil.saveCurrentVersion(app);
		splashActivity a = start();
		// Two seconds on the looper clock bring the login buttons up before they are pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		a.findViewById(R.id.btnLogin).performClick();
		assertEquals("请先阅读并勾选同意该用户协议", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// With the box ticked, the same button opens loginActivity.
		a.findViewById(R.id.cbAgreement).performClick();
		a.findViewById(R.id.btnLogin).performClick();
		assertEquals(loginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		a.findViewById(R.id.txAgreement).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(webviewActivity.class.getName(), page.getComponent().getClassName());
		// The agreement link loads a page under the stub server's URL in webviewActivity.
		assertEquals(Device.server().url() + "YAChatManage/resources/app_agreement.html", page.getStringExtra("page_url"));
	}
}
