/*
 * Drives the conversations tab that MainActivity hosts under the id "xiaoxi", with the stub server
 * reset and user 1 signed in before each test. The first test leaves the preference "newsRead1"
 * unset and lets the tab fetch over HTTP. The others set it and seed the local store through
 * add(), and then see only the rows they added. names() reads each row's name view between the
 * list's header and footer, and menu() presses a row's swipe-menu button, so both depend on the
 * row layout the tab's adapter builds.
 */
package com.elvorio.yunlong;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.yunlong.items.NewsItem;

import host.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	MyGlobal app;

	@Before
	public void setUp() throws Exception {
		// Resetting the stub server's data first gives every test the same server conversations;
		// signIn then copies the database asset into place and saves user 1 as the current user.
		Device.server();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		Device.signIn("13800000001", "111111");
	}

	@Test
	public void firstVisitFetchesTheLatestConversationsOnce() throws Exception {
		xiaoxiActivity tab = tab(Robolectric.buildActivity(MainActivity.class).create()); // no looper idle yet
		// The spinner shows because the fetch is still waiting for the stub server's answer.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.section_progress).getVisibility());
		// The answer arrives on another thread, so waitFor keeps idling the main looper until all
		// three rows are drawn.
		Device.waitFor(() -> names(tab).size() == 3);
		assertEquals(asList("好友群", "王芳", "李娜"), names(tab));
		// The fetched rows are also stored for user 1, and an empty keyword matches every stored
		// row.
		assertEquals(3, DBUtil.readNewsList(app, 1, null, "").size());

		NewsItem gone = DBUtil.readNewsList(app, 1, null, "王芳").get(0);
		DBUtil.delNews(app, gone);
		// A second MainActivity reads the store without fetching: there is no spinner, and the
		// deleted row does not come back from the server.
		xiaoxiActivity again = tab(Robolectric.buildActivity(MainActivity.class).create());
		assertEquals(View.GONE, again.findViewById(R.id.section_progress).getVisibility());
		assertEquals(asList("好友群", "李娜"), names(again));
	}

	@Test
	public void storedConversationsPinnedFirstTwentyAPageWithLoadMore() throws Exception {
		MyUtil.putBooleanPreferences(app, "newsRead1", true);
		// Row i is dated base + i seconds, so 25 is newest. Pinning friend 10 gives a first page
		// of 10, then 25..11, then 9..6, which is 1 + 15 + 4 = 20 rows.
		for (int i = 1; i <= 25; i++) add(i, 0, "好友" + i);
		DBUtil.setTopStatus(app, 1, 0, 10);
		xiaoxiActivity tab = tab();
		List<String> names = names(tab);
		assertEquals(20, names.size());
		assertEquals(asList("好友10", "好友25", "好友24"), names.subList(0, 3));
		ListView lv = (ListView) tab.findViewById(R.id.lvList);
		ListAdapter a = lv.getAdapter();
		((ViewGroup) a.getView(a.getCount() - 1, null, lv)).getChildAt(0).performClick();
		names = names(tab);
		assertEquals(25, names.size());
		assertEquals("好友1", names.get(24));
	}

	@Test
	public void swipeMenusDeleteAndSaveGroupToContacts() throws Exception {
		MyUtil.putBooleanPreferences(app, "newsRead1", true);
		add(2, 0, "李娜");
		add(1, 1, "好友群");
		xiaoxiActivity tab = tab();
		assertEquals(asList("好友群", "李娜"), names(tab));
		// Button 0 on the friend row deletes it from the list and from the store.
		menu(tab, 1, 0);
		assertEquals(asList("好友群"), names(tab));
		assertEquals(1, DBUtil.readNewsList(app, 1, null, "").size());

		// On the group row, button 0 saves the group to contacts: the toast shows only once the
		// server answers, and the row stays. Button 1 then deletes it.
		menu(tab, 0, 0);
		Device.waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(asList("好友群"), names(tab));
		menu(tab, 0, 1);
		assertEquals(0, names(tab).size());
		assertEquals(0, DBUtil.readNewsList(app, 1, null, "").size());
	}

	@Test
	public void tapOpensChatAndBroadcastsRedrawAndRename() throws Exception {
		MyUtil.putBooleanPreferences(app, "newsRead1", true);
		add(1, 1, "好友群");
		xiaoxiActivity tab = tab();
		ListView lv = (ListView) tab.findViewById(R.id.lvList);
		// Position 1 is the first row, since position 0 is the header; the chat screen receives
		// the row as the "sel_item" parcel.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		NewsItem item = shadowOf(app).getNextStartedActivity().getParcelableExtra("sel_item");
		assertEquals(1, item.targetIdx);
		assertEquals(1, item.isGroup);

		// Its date, base + 3 s, is older than the group row's base + 101 s, so the group stays
		// first after the broadcast reloads the list once the looper idles.
		add(3, 0, "王芳");
		app.sendBroadcast(new Intent("com.elvorio.yunlong.action.RedrawMessageCount"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("好友群", "王芳"), names(tab));

		// The rename finds its row by group index 1 together with isGroup 1.
		app.sendBroadcast(new Intent("com.elvorio.yunlong.action.ChangeGroupInfo")
				.putExtra("groupName", "登山队").putExtra("groupIdx", 1L).putExtra("isGroup", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("登山队", "王芳"), names(tab));
	}

	@Test
	public void searchFiltersConversationsByName() throws Exception {
		MyUtil.putBooleanPreferences(app, "newsRead1", true);
		add(2, 0, "李娜");
		add(3, 0, "王芳");
		add(1, 1, "好友群");
		tab().findViewById(R.id.llSearch).performClick();
		// The search screen was only started; next() builds it from the recorded intent.
		xiaoxiSearchActivity search = Device.next();
		EditText keyword = (EditText) search.findViewById(R.id.etKeyword);
		keyword.setText("王");
		assertEquals(asList("王芳"), names(search));
		keyword.setText("友");
		assertEquals(asList("好友群"), names(search));
		// A keyword containing a quote matches nothing instead of failing the query.
		keyword.setText("王'");
		assertEquals(0, names(search).size());
	}

	private xiaoxiActivity tab() {
		// Unlike create() alone, setup() also starts, resumes and shows MainActivity, so its tabs
		// are live.
		return tab(Robolectric.buildActivity(MainActivity.class).setup());
	}

	private static xiaoxiActivity tab(ActivityController<MainActivity> main) {
		return (xiaoxiActivity) main.get().getLocalActivityManager().getActivity("xiaoxi");
	}

	private void add(long target, int isGroup, String name) {
		NewsItem n = new NewsItem();
		n.userIdx = 1;
		n.targetIdx = target;
		n.isGroup = isGroup;
		n.name = name;
		n.content = "你好";
		// Dates are in milliseconds, and a group row adds 100 s. With targets below 100, every
		// group row is newer than every friend row: a group with target 1 gets base + 101000,
		// against base + 3000 for friend 3.
		n.msgDate = String.valueOf(1714529000000L + 1000 * target + 100000 * isGroup);
		DBUtil.addNews(app, n);
	}

	/** Presses the swipe-menu button of a row. */
	private static void menu(Activity a, int row, int index) {
		ListView lv = (ListView) a.findViewById(R.id.lvList);
		// row + 1 skips the header row, which names() skips through getHeaderViewsCount. Child 1
		// of the row view holds the swipe-menu buttons, and index picks one of them.
		ViewGroup v = (ViewGroup) lv.getAdapter().getView(row + 1, null, lv);
		((ViewGroup) v.getChildAt(1)).getChildAt(index).performClick();
	}

	private static List<String> names(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvList);
		ListAdapter ad = lv.getAdapter();
		List<String> out = new ArrayList<String>();
		// Positions start after the header views and stop before the footer views, so only
		// conversation rows are read.
		for (int i = lv.getHeaderViewsCount(); i < ad.getCount() - lv.getFooterViewsCount(); i++)
			out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.tvItemName)).getText().toString());
		return out;
	}
}
