/*
 * Robolectric tests of the main screen, which setUp builds after signing in as user 1. They check
 * its two tabs and its registration as the application's main activity, the path from the contacts
 * picker's result to a one-to-one chat, and that a forced-logout broadcast clears the stored token
 * and returns to the splash with its login buttons.
 */
package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.elvorio.yunlong.items.NewsItem;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import org.selrivo.MyGlobal;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	MyGlobal app;
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Device.server();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		Device.signIn("13800000001", "111111");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@Test
	public void hostsBothTabsAndIsTheGlobalMainWhileItLives() {
		assertSame(main, app.mainActivity);
		// The message tab's activity exists at once; the me tab's is checked only after switching
		// to tab 1.
		assertTrue(main.getLocalActivityManager().getActivity("xiaoxi") instanceof xiaoxiActivity);
		main.getTabHost().setCurrentTab(1);
		assertTrue(main.getLocalActivityManager().getActivity("wode") instanceof wodeActivity);
		// Destroying the screen clears its registration on the application.
		controller.pause().stop().destroy();
		assertNull(app.mainActivity);
	}

	@Test
	public void contactsPickOpensOneToOneChatAndCreateGroupOpensItsScreen() throws Exception {
		main.findViewById(R.id.btnContacts).performClick();
		// Contacts starts the picker for a result, in select-one mode.
		ShadowActivity.IntentForResult req = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(selectMemberActivity.class.getName(), req.intent.getComponent().getClassName());
		assertEquals(selectMemberActivity.TYPE_SELECT_ONE, req.intent.getIntExtra("call_type", -1));
		selectMemberActivity picker = Robolectric.buildActivity(selectMemberActivity.class, req.intent).setup().get();
		final ListView lv = (ListView) picker.findViewById(R.id.lvList);
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1); // 王芳 (LINA < WANGFANG)
		// The picker's result is handed back by hand; the main screen turns it into a one-to-one
		// chat item with me as user 1 and the pick as target 3.
		shadowOf((Activity) main).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Intent chat = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(chattingActivity.class.getName(), chat.getComponent().getClassName());
		NewsItem item = chat.getParcelableExtra("sel_item");
		assertEquals(0, item.isGroup);
		assertEquals(1, item.userIdx);
		assertEquals(3, item.targetIdx);
		assertEquals("王芳", item.name);

		main.findViewById(R.id.btnCreateGroup).performClick();
		assertEquals(createGroupActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forceLogoutClearsTheLoginAndShowsTheLoginButtons() throws Exception {
		// The broadcast is handled once the main looper idles; it empties both the in-memory and
		// the stored token, where the default 'x' would reveal a missing key, and finishes the
		// main screen.
		app.sendBroadcast(new Intent("com.elvorio.yunlong.action.ForceLogout"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", app.user.getUserToken());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("userToken", "x"));
		assertTrue(main.isFinishing());
		Activity splash = Device.next();
		assertTrue(splash instanceof splashActivity);
		// The splash opens with call_type 1 and shows its login buttons.
		assertEquals(1, splash.getIntent().getIntExtra("call_type", 0));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.llButtonGroup).getVisibility());
	}
}
