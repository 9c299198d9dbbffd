/*
 * Robolectric tests of the chat screen, its video player, the report and help screens, and adding
 * members to a group through the picker. open stores n alternating text messages and a
 * conversation summary with three unread messages in the local database, then builds the chat
 * screen from that summary. msg dates each message one second per index past a fixed base.
 * contents reads the list rows below any header, so expectations are lists of message contents.
 * Incoming messages arrive as NewChatMessage broadcasts and take effect after the main looper
 * idles.
 */
package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.yunlong.items.GroupMemberItem;
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.MessageItem;
import com.elvorio.yunlong.items.NewsItem;

import host.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

import stubserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	MyGlobal app;
	ChatServer server;

	@Before
	public void setUp() {
		// The returned server is kept so the report test can read what it received.
		server = Device.server();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
	}

	@Test
	public void chatPagesItsMessagesResetsUnreadTakesItsNewOnesAndClosesOn502() throws Exception {
		Device.signIn("13800000001", "111111");
		// Eight messages are stored but only the last six show at first; the more view loads the
		// rest, and the header count is zero once none remain.
		ActivityController<chattingActivity> c = open(0, 2, "李娜", 8);
		chattingActivity chat = c.get();
		assertEquals("李娜", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(Arrays.asList("m3", "m4", "m5", "m6", "m7", "m8"), contents(chat));
		// Opening the chat resets the summary's unread count from 3 to 0 and registers the screen
		// and its target on the application as the open chat.
		assertEquals(0, DBUtil.readNewsList(app, 1, "", "").get(0).msgCount);
		assertSame(chat, app.chatWindow);
		assertEquals(2, app.chat_item.targetIdx);

		chat.tvMore.performClick();
		assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8"), contents(chat));
		assertEquals(0, chat.lvList.getHeaderViewsCount());

		// Message 9 runs from user 3 to user 1 and belongs to another conversation, so only
		// message 10, from the open chat's target 2, is appended.
		app.sendBroadcast(new Intent(Macro.NewChatMessage).putExtra("msgItem", msg(9, 0, 3, 1, 0, "from 3")));
		app.sendBroadcast(new Intent(Macro.NewChatMessage).putExtra("msgItem", msg(10, 0, 2, 1, 0, "m10")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m10"), contents(chat));

		// Sending CloseChatWindow to the screen's handler makes it finish; the application's
		// references are cleared only once the screen is destroyed.
		MyUtil.gotoHandler(MyHttpConnection.CloseChatWindow, 0, null, chat.handler);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat.isFinishing());
		c.pause().stop().destroy();
		assertNull(app.chatWindow);
		assertNull(app.chat_item);
	}

	@Test
	public void videoMessageOpensThePlayerWhichPlaysItsUrlAndGoesBack() throws Exception {
		Device.signIn("13800000001", "111111");
		// Message 20 has file type 3 and a relative path; its later date places it after the one
		// text message.
		DBUtil.addMessage(app, msg(20, 0, 2, 1, 3, "uploads/chat/v.mp4"));
		chattingActivity chat = open(0, 2, "李娜", 1).get();
		assertEquals(Arrays.asList("m1", "uploads/chat/v.mp4"), contents(chat));
		// Tapping the text row starts nothing; only the video row starts the player, which is then
		// built from the started intent.
		chat.lvList.performItemClick(null, 0, 0);
		assertNull(shadowOf(chat).peekNextStartedActivity());
		chat.lvList.performItemClick(null, 1, 0);
		ActivityController<shipinActivity> pc = Robolectric.buildActivity(shipinActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		shipinActivity player = pc.get();
		// The player receives the resource base URL joined to the stored path.
		assertEquals(MyHttpConnection.server_resource_url + "uploads/chat/v.mp4", player.getIntent().getStringExtra("url"));
		assertTrue(Device.texts(player).contains("视频"));
		ShadowVideoView video = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView));
		assertEquals(MyHttpConnection.server_resource_url + "uploads/chat/v.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// A wake lock is held while playing and is released by the time the player is destroyed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// paused and resumed without a stop (something shown over it), it plays on
		pc.pause().resume();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		player.findViewById(R.id.btnBack).performClick();
		assertTrue(player.isFinishing());
		pc.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void oneToOneOptionReportsTheFriend() throws Exception {
		Device.signIn("13800000001", "111111");
		chattingActivity chat = open(0, 2, "李娜", 1).get();
		// In a one-to-one chat the option opens the report screen for the friend's index.
		assertEquals("投诉", ((TextView) chat.findViewById(R.id.tvRight)).getText().toString());
		chat.findViewById(R.id.loOption).performClick();
		reportActivity report = Device.next();
		assertEquals(2, report.getIntent().getLongExtra("friendIdx", 0));

		report.findViewById(R.id.loOption).performClick();
		webviewActivity help = Device.next();
		// The help link loads the report help page from the API base URL, with the help screen's
		// own option hidden.
		assertEquals(MyHttpConnection.server_api_url + "reportHelpView", shadowOf(help.mWebView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, help.findViewById(R.id.loOption).getVisibility());

		// Picking a type marks its check and clears the first type's; the server receives the
		// type's label joined to the typed text with a full-width colon.
		report.findViewById(R.id.llReportType3).performClick();
		assertEquals(View.VISIBLE, report.findViewById(R.id.ivReportType3).getVisibility());
		assertEquals(View.INVISIBLE, report.findViewById(R.id.ivReportType1).getVisibility());
		((EditText) report.findViewById(R.id.etContent)).setText("发广告");
		report.findViewById(R.id.btnOK).performClick();
		Device.waitFor(() -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("政治敏感：发广告", server.reports.getJSONObject(0).getString("content"));
		assertTrue(report.isFinishing());
		// A successful report finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

		// a refused report is told and the screen stays
		reportActivity other = Robolectric.buildActivity(reportActivity.class,
				new Intent(app, reportActivity.class).putExtra("friendIdx", 99L)).setup().get();
		// A report on index 99, which the server refuses, shows the server's error toast and
		// leaves the screen open.
		other.findViewById(R.id.btnOK).performClick();
		Device.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(other.isFinishing());
	}

	@Test
	public void groupOptionAddsPickedFriendsWithMembersLocked() throws Exception {
		Device.signIn("13800000002", "222222");
		// User 2 opens group 1 with two messages; in a group the other side's messages come from
		// user 3 to the group.
		chattingActivity chat = open(1, 1, "好友群", 2).get();
		assertEquals("添加成员", ((TextView) chat.findViewById(R.id.tvRight)).getText().toString());
		// a one-to-one message whose receiverIdx equals the group's id is not this chat's
		app.sendBroadcast(new Intent(Macro.NewChatMessage).putExtra("msgItem", msg(30, 0, 4, 1, 0, "not group")));
		// Message 31 is a group message to group 1, so it alone is appended.
		app.sendBroadcast(new Intent(Macro.NewChatMessage).putExtra("msgItem", msg(31, 1, 3, 1, 0, "group")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("m1", "m2", "group"), contents(chat));

		// Members 1, 2 and 3 are passed as already in the group; the picker lists two friends, and
		// the first, user 1, is locked with isCheck 2.
		selectMemberActivity picker = pickMembers(chat, 1, 2, 3);
		assertEquals(2, picker.arrFilteredMemberItems.size());
		assertEquals(1, picker.arrFilteredMemberItems.get(0).userIdx);
		assertEquals(2, picker.arrFilteredMemberItems.get(0).isCheck);
		// Both rows are tapped, but only the unlocked friend, user 4, ends up in selIdxs.
		picker.lvList.performItemClick(null, 0, 0);
		picker.lvList.performItemClick(null, 1, 0);
		picker.findViewById(R.id.loOption).performClick();
		assertEquals("4", shadowOf(picker).getResultIntent().getStringExtra("selIdxs"));
		// The picker's result is fed to the chat by hand, which then sends the addition and shows
		// the success toast.
		shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Device.waitFor(() -> "添加成功！".equals(ShadowToast.getTextOfLatestToast()));

		// With user 4 also a member, the second row is locked too, and confirming with nothing
		// newly selected keeps the picker open.
		picker = pickMembers(chat, 1, 2, 3, 4);
		assertEquals(2, picker.arrFilteredMemberItems.get(1).isCheck);
		picker.findViewById(R.id.loOption).performClick();
		assertFalse(picker.isFinishing());
	}

	/** Option of a group chat -> members (request 29) -> the picker in add mode, its friends loaded. */
	private selectMemberActivity pickMembers(chattingActivity chat, long... members) throws Exception {
		chat.findViewById(R.id.loOption).performClick();
		Device.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent it = shadowOf(chat).peekNextStartedActivity();
		assertFalse(it.hasFileDescriptors());
		assertEquals(selectMemberActivity.TYPE_ADD_GROUP_MEMBER, it.getIntExtra("call_type", -1));
		List<Long> got = new ArrayList<Long>();
		// The members passed to the picker must match the given indices in the given order.
		for (Object m : it.getParcelableArrayListExtra("arrayAlreadyMember")) got.add(((GroupMemberItem) m).userIdx);
		List<Long> want = new ArrayList<Long>();
		for (long m : members) want.add(m);
		assertEquals(want, got);
		selectMemberActivity picker = Device.next();
		// The picker's friends arrive after setup, so the adapter is awaited before the caller
		// reads its rows.
		Device.waitFor(() -> picker.adapter != null);
		return picker;
	}

	/** Stores n text messages m1..mn (the other side and I in turn) and a summary, then opens the chat as the list does. */
	private ActivityController<chattingActivity> open(int isGroup, long target, String name, int n) {
		long me = app.user.getUserIdx();
		for (int i = 1; i <= n; i++) {
			// In a group, the other side's messages come from user 3 and go to the group;
			// one-to-one, odd messages run from the target to me and even ones from me to the
			// target. With target 2 and me 1: m1 is 2 to 1, m2 is 1 to 2, m3 is 2 to 1.
			long other = isGroup == 1 ? 3 : target;
			DBUtil.addMessage(app, msg(i, isGroup, i % 2 == 0 ? me : other, isGroup == 1 ? target : i % 2 == 0 ? target : me, 0, "m" + i));
		}
		NewsItem news = new NewsItem();
		news.userIdx = me;
		news.targetIdx = target;
		news.isGroup = isGroup;
		news.name = name;
		news.msgDate = "1714529100000";
		// The summary is stored with an unread count of 3, confirmed by reading it back; the
		// read-back item, not the built one, is passed to the chat.
		DBUtil.addNews(app, news, 3);
		NewsItem item = DBUtil.readNewsList(app, me, "", "").get(0);
		assertEquals(3, item.msgCount);
		return Robolectric.buildActivity(chattingActivity.class,
				new Intent(app, chattingActivity.class).putExtra("sel_item", item)).setup();
	}

	private MessageItem msg(long idx, int isGroup, long from, long to, int fileType, String content) {
		MessageItem m = new MessageItem();
		m.userIdx = app.user.getUserIdx();
		m.msgIdx = idx;
		m.isGroup = isGroup;
		m.senderIdx = from;
		m.senderName = "王芳";
		m.receiverIdx = to;
		m.fileType = fileType;
		m.content = content;
		// Each index adds one second to a fixed base, so the message order follows the index.
		m.msgDate = String.valueOf(1714529000000L + idx * 1000);
		return m;
	}

	/** The messages the list shows, top to bottom. */
	private List<String> contents(chattingActivity chat) {
		List<String> out = new ArrayList<String>();
		ListView lv = chat.lvList;
		// Rows before getHeaderViewsCount are skipped, so only message items are cast.
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) out.add(((MessageItem) lv.getItemAtPosition(i)).content);
		return out;
	}
}
