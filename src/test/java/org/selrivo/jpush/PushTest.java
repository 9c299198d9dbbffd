/*
 * Drives the app's push handling end to end under Robolectric, for user 1 as signed in by setUp.
 * Each test sends the push service's broadcast with a JSON payload, lets the main looper run, and
 * then checks the stored rows, broadcasts, notifications and screens that result. setUp also swaps
 * the shared HTTP client's thread pool for a counting executor. With it a test can wait until the
 * fetch started by a push has been answered, or check that no fetch was started at all. Pushes
 * carry indexes and short texts only, while the names and contents asserted come from the fetched
 * replies.
 */
package org.selrivo.jpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elvorio.yunlong.MainActivity;
import com.elvorio.yunlong.chattingActivity;
import com.elvorio.yunlong.items.MessageItem;
import com.elvorio.yunlong.items.NewsItem;
import com.elvorio.yunlong.items.PlatformMsgItem;
import com.elvorio.yunlong.items.UserItem;
import com.elvorio.yunlong.notifyActionActivity;
import com.elvorio.yunlong.splashActivity;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;

import host.Device;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

/** Pushes delivered as the push service would, for signed-in user 1, and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Prefix of the app's in-process broadcast actions; listen() puts it in front of each short
	 * name it is given.
	 */
	static final String A = "com.elvorio.yunlong.action.";
	MyGlobal app;
	/**
	 * JUnit makes a new test instance for each test, so both counts start at zero in every test.
	 */
	final Requests requests = new Requests();

	@Before
	public void setUp() throws Exception {
		Device.server();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		Device.signIn("13800000001", "111111");
		// The client sits in a static field (read with get(null)), so the counting pool set here
		// serves every request the app makes after setUp, until the next setUp replaces it.
		Field f = MyHttpConnection.class.getDeclaredField("client");
		f.setAccessible(true);
		((AsyncHttpClient) f.get(null)).setThreadPool(requests);
	}

	/**
	 * Action 10001 carries the JSON as UTF-8 bytes and is addressed to the app's package, so only
	 * the app's own receivers get it.
	 */
	void push(String json) throws Exception {
		app.sendBroadcast(new Intent(PushManager.PUSH_ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
				.putExtra("payload", json.getBytes("UTF-8")).putExtra("taskid", "t").putExtra("messageid", "m"));
	}

	/**
	 * The name "n" and message "m" are not what the app stores: the assertions expect the text
	 * fetched by msgIdx instead.
	 */
	static String friend(int msgIdx, int from) {
		return "{\"type\":\"100\",\"name\":\"n\",\"friendIdx\":\"" + from + "\",\"message\":\"m\",\"msgIdx\":\"" + msgIdx + "\"}";
	}

	/**
	 * more is spliced in before the closing brace and must begin with a comma, e.g.
	 * ",\"userIdx\":\"2\"". The message field is the text the removal toast shows.
	 */
	static String group(String type, int msgIdx, String more) {
		return "{\"type\":\"" + type + "\",\"platformId\":\"41\",\"groupIdx\":\"1\",\"groupName\":\"好友群\",\"name\":\"好友群\",\"message\":\"你已被移出群聊\",\"msgIdx\":\"" + msgIdx + "\"" + more + "}";
	}

	static String platform(int msgIdx, String platformId) {
		return "{\"type\":\"102\",\"name\":\"云龙平台\",\"platformId\":\"" + platformId + "\",\"message\":\"m\",\"msgIdx\":\"" + msgIdx + "\",\"kind\":\"0\"}";
	}

	/**
	 * Runs the tasks already queued on the paused main looper, such as delivered broadcasts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Counts the app's HTTP requests: sent when handed to the client's threads, done once answered. */
	static class Requests extends ThreadPoolExecutor {
		/**
		 * afterExecute runs even when the task threw, so done also counts failed requests. Both
		 * counts are atomic because pool threads update them while the test thread reads them.
		 */
		final AtomicInteger sent = new AtomicInteger(), done = new AtomicInteger();

		/**
		 * Zero core threads, no upper bound and a SynchronousQueue: each request goes straight to
		 * a thread and never waits in a queue.
		 */
		Requests() {
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		@Override
		public void execute(Runnable r) {
			// The count is raised before the hand-over, so a request is already counted when
			// execute returns.
			sent.incrementAndGet();
			super.execute(r);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			done.incrementAndGet();
		}
	}

	/** Pushes and waits until the request it makes has been answered and handled. */
	void pushAndSettle(String json) throws Exception {
		// Read before the push, so only a request that finishes after it ends the wait. The push
		// must cause a request, because nothing else ends the wait.
		final int done = requests.done.get();
		push(json);
		Device.waitFor(() -> requests.done.get() > done);
		// idle() then runs whatever the finished request left queued on the main looper.
		idle();
	}

	/**
	 * Passes only if handling the push hands no request to the client's threads. sent is compared
	 * rather than done, so a request that was started but not yet answered still fails the check.
	 */
	void assertNotFetched(String json) throws Exception {
		int sent = requests.sent.get();
		push(json);
		idle();
		assertEquals(sent, requests.sent.get());
	}

	/**
	 * Records broadcasts in order of delivery. The receiver stays registered for the rest of the
	 * test, so call this after any broadcasts that should not be counted.
	 */
	List<Intent> listen(String... actions) {
		final List<Intent> seen = new ArrayList<Intent>();
		IntentFilter f = new IntentFilter();
		for (String a : actions) f.addAction(A + a);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				seen.add(i);
			}
		}, f);
		return seen;
	}

	/**
	 * Stored messages of user 1 in a friend chat (isGroup 0) or group chat (isGroup 1) with the
	 * given target index.
	 */
	ArrayList<MessageItem> messages(int isGroup, long target) {
		return DBUtil.readMessageList(app, 1, isGroup, target, 0, null);
	}

	ArrayList<NewsItem> news() {
		return DBUtil.readNewsList(app, 1, null, null);
	}

	/**
	 * Notifications posted and not cancelled, as the shadow NotificationManager records them.
	 */
	List<Notification> notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Fails unless exactly one notification is present.
	 */
	Notification single() {
		assertEquals(1, notes().size());
		return notes().get(0);
	}

	/**
	 * In these tests the text reads as "chat name: content".
	 */
	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Runs notifyActionActivity as the notification would; returns what it started. */
	static Intent open(Notification n) {
		// The pending intent is not fired. The intent saved in it starts notifyActionActivity
		// directly, and that activity must finish itself once it has started the real target.
		Intent it = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(notifyActionActivity.class.getName(), it.getComponent().getClassName());
		notifyActionActivity a = Robolectric.buildActivity(notifyActionActivity.class, it).setup().get();
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	chattingActivity chat(int isGroup, long target) {
		NewsItem item = new NewsItem();
		item.userIdx = 1;
		item.isGroup = isGroup;
		item.targetIdx = target;
		return Robolectric.buildActivity(chattingActivity.class, new Intent().putExtra("sel_item", item)).setup().get();
	}

	/**
	 * Makes the app's process the only running one, marked foreground or cached, so app code
	 * reading the running processes sees it in front or in the background.
	 */
	void foreground(boolean front) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1,
				new String[] {app.getPackageName()});
		p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	@Test
	public void clientIdIsSavedAndTheAlarmStartsPushAgain() throws Exception {
		// Action 10002 hands over a client id, which the app keeps in secure prefs under
		// "wsy_getui_cid".
		app.sendBroadcast(new Intent(PushManager.PUSH_ACTION).setPackage(app.getPackageName()).putExtra("action", 10002)
				.putExtra("clientid", "cid-1"));
		idle();
		assertEquals("cid-1", MyUtil.readSecurePrefer(app, "wsy_getui_cid"));
		// The alarm restarts push, which must leave a non-empty id that differs from "cid-1".
		app.sendBroadcast(new Intent("com.elvorio.wsy.alarm.action").setPackage(app.getPackageName()));
		idle();
		String cid = MyUtil.readSecurePrefer(app, "wsy_getui_cid");
		assertTrue(cid.length() > 0 && !cid.equals("cid-1"));
		// After the saved id is cleared, the next alarm must store the same id as the previous
		// restart did.
		MyUtil.saveSecurePrefer(app, "wsy_getui_cid", "");
		app.sendBroadcast(new Intent("com.elvorio.wsy.alarm.action").setPackage(app.getPackageName()));
		idle();
		assertEquals(cid, MyUtil.readSecurePrefer(app, "wsy_getui_cid"));
	}

	@Test
	public void friendMessageIsStoredOnceCountedNotifiedAndItsNotificationOpensTheChat() throws Exception {
		// Registered before the push so both broadcasts it causes are caught.
		List<Intent> seen = listen("RedrawMessageCount", "NewChatMessage");
		push(friend(3, 3));
		Device.waitFor(() -> messages(0, 3).size() == 1);
		NewsItem row = news().get(0);
		assertEquals(3, row.targetIdx);
		// The name and content here differ from the push's "n" and "m", so they come from the
		// fetched reply.
		assertEquals("王芳", row.name);
		assertEquals("明天一起吃饭吧", row.content);
		assertEquals(1, row.msgCount);
		// Exactly two broadcasts: the new-message one, carrying the MessageItem with msgIdx 3,
		// arrives before the count redraw.
		assertEquals(2, seen.size());
		assertEquals(A + "NewChatMessage", seen.get(0).getAction());
		assertEquals(3, ((MessageItem) seen.get(0).getParcelableExtra("msgItem")).msgIdx);
		assertEquals(A + "RedrawMessageCount", seen.get(1).getAction());
		assertEquals("王芳: 明天一起吃饭吧", text(single()));
		Intent chat = open(single());
		assertEquals(chattingActivity.class.getName(), chat.getComponent().getClassName());
		NewsItem sel = chat.getParcelableExtra("sel_item");
		assertEquals(3, sel.targetIdx);
		assertEquals(0, sel.isGroup);

		// the same push again adds nothing
		pushAndSettle(friend(3, 3));
		// The repeat is still fetched, since pushAndSettle waits on its request. msgIdx 3 is
		// already stored, so no row, unread count or broadcast is added.
		assertEquals(1, messages(0, 3).size());
		assertEquals(1, news().get(0).msgCount);
		assertEquals(2, seen.size());
	}

	@Test
	public void friendMessageRules() throws Exception {
		// a blocked sender is dropped
		app.arrBlockFriend.add("3");
		// pushAndSettle still needs a request to finish here, so the block takes effect on the
		// fetched result: nothing is stored, summarised or notified.
		pushAndSettle(friend(3, 3));
		assertTrue(messages(0, 3).isEmpty());
		assertTrue(news().isEmpty());
		assertTrue(notes().isEmpty());
		app.arrBlockFriend.clear();

		// that chat open with the app in front: shown there, not counted, no notification
		foreground(true);
		chattingActivity open = chat(0, 3);
		push(friend(3, 3));
		Device.waitFor(() -> messages(0, 3).size() == 1);
		assertEquals(0, news().get(0).msgCount);
		assertEquals(1, open.arrItems.size());
		assertTrue(notes().isEmpty());

		// the app was killed: the saved user is loaded again
		app.user = new UserItem();
		push(friend(1, 2));
		Device.waitFor(() -> messages(0, 2).size() == 1);
		assertEquals(1, app.user.getUserIdx());
		// Cleared because the checks below push msgIdx 1 from sender 2 again, and the last of them
		// asserts that no row is stored.
		DBUtil.clearMessageList(app, 1, 0, 2, null);

		// chatSetLogout off and no main screen: not fetched
		MyUtil.putBooleanPreferences(app, "chatSetLogout", false);
		// No MainActivity is built in this test, so the preference alone decides here. It is set
		// back right after so the token case is tested on its own.
		assertNotFetched(friend(1, 2));
		MyUtil.putBooleanPreferences(app, "chatSetLogout", true);

		// no token: dropped
		app.user.setUserToken("");
		assertNotFetched(friend(1, 2));
		assertTrue(messages(0, 2).isEmpty());
	}

	@Test
	public void groupMessageIsStoredCountedAndNotifiedButSilentWhenMuted() throws Exception {
		push(group("101", 6, ""));
		Device.waitFor(() -> messages(1, 1).size() == 1);
		// The sender name, like the notification text below, comes from the fetched reply and not
		// from the push's name or message fields.
		assertEquals("王芳", messages(1, 1).get(0).senderName);
		NewsItem row = news().get(0);
		assertEquals(1, row.isGroup);
		assertEquals("好友群", row.name);
		assertEquals(1, row.msgCount);
		assertEquals("好友群: 周末去爬山吗？", text(single()));
		NewsItem sel = open(single()).getParcelableExtra("sel_item");
		assertEquals(1, sel.isGroup);
		assertEquals(1, sel.targetIdx);

		// "1" is the groupIdx as a string. Muting stops the notification but not storage or
		// counting: unread goes from 1 to 2.
		app.arrNoNotifyGroup.add("1");
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// msgIdx 5 is lower than the stored 6, yet it is stored as a new row, so a lower index is
		// not taken as a repeat.
		push(group("101", 5, ""));
		Device.waitFor(() -> messages(1, 1).size() == 2);
		assertEquals(2, news().get(0).msgCount);
		// Empty because cancelAll removed the earlier notification before this push.
		assertTrue(notes().isEmpty());
	}

	@Test
	public void platformMessagesAreStoredAndCountedUnlessTheirTabShows() throws Exception {
		push(platform(7, "41"));
		// Platform messages are read from their own list and counted in pingtaiNewCount. Their
		// notification opens MainActivity.
		Device.waitFor(() -> DBUtil.readPlatformMessageList(app, 1, null, null).size() == 1);
		assertEquals(1, app.pingtaiNewCount);
		assertEquals("云龙平台: 欢迎使用本平台", text(single()));
		assertEquals(MainActivity.class.getName(), open(single()).getComponent().getClassName());

		// an article set is fetched and stored under its message; the tab shows: not counted
		app.pingtaiTab = true;
		foreground(true);
		push(platform(8, "41"));
		// Waits until both messages are stored and the first one read holds its three fetched
		// articles.
		Device.waitFor(() -> {
			ArrayList<PlatformMsgItem> l = DBUtil.readPlatformMessageList(app, 1, null, null);
			return l.size() == 2 && l.get(0).arrNews.size() == 3;
		});
		assertEquals("五月新品上架", DBUtil.readPlatformMessageList(app, 1, null, null).get(0).arrNews.get(0).title);
		// Still 1 from msgIdx 7, and single() below still finds only the first notification.
		assertEquals(1, app.pingtaiNewCount);
		assertEquals("云龙平台: 欢迎使用本平台", text(single()));

		// Platform 42 gets no request at all, unlike the pushes for 41.
		assertNotFetched(platform(7, "42"));
	}

	@Test
	public void forceLogoutEndsTheMainScreenOfThisUserOnly() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Building MainActivity starts a request. Waiting for it keeps its reply out of the checks
		// below.
		Device.waitFor(() -> requests.done.get() == 1);
		push("{\"type\":\"103\",\"userIdx\":\"2\",\"message\":\"m\"}");
		idle();
		assertFalse(main.isFinishing());
		// For user 1 the screen finishes, the splash screen starts with call_type 1, and the saved
		// token is emptied.
		push("{\"type\":\"103\",\"userIdx\":\"1\",\"message\":\"m\"}");
		idle();
		assertTrue(main.isFinishing());
		Intent it = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(splashActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("call_type", 0));
		assertEquals("", app.user.getUserToken());
	}

	@Test
	public void groupJoinedLeftAndDissolved() throws Exception {
		// added: the summary says so and a notification is posted
		push(group("105", 0, ""));
		// The join needs no fetch: after idle() alone the summary row of group 1 already holds the
		// join text.
		idle();
		NewsItem row = news().get(0);
		assertEquals("加入聊天", row.content);
		assertEquals(1, row.targetIdx);
		assertEquals("好友群: 加入聊天", text(single()));

		// A stored message and an open group chat give the removal below something to clear and a
		// screen to close.
		pushAndSettle(group("101", 6, ""));
		chattingActivity open = chat(1, 1);
		// Registered now so only the removal's redraw is counted, not the earlier message's.
		List<Intent> seen = listen("RedrawMessageCount");
		// another member removed: nothing changes here
		push(group("104", 0, ",\"userIdx\":\"2\""));
		idle();
		assertEquals(1, messages(1, 1).size());
		assertFalse(open.isFinishing());
		// this user removed: messages and summary gone, screens redrawn, the chat closes
		push(group("104", 0, ",\"userIdx\":\"1\""));
		idle();
		assertTrue(messages(1, 1).isEmpty());
		assertTrue(news().isEmpty());
		assertEquals(1, seen.size());
		assertTrue(open.isFinishing());
		// The toast shows the push's own message field from group(), not fetched text.
		assertEquals("你已被移出群聊", ShadowToast.getTextOfLatestToast());

		// dissolved: the same clearing
		pushAndSettle(group("101", 6, ""));
		// Like removal, dissolution needs only idle(); it clears the row stored again just above.
		push(group("106", 0, ""));
		idle();
		assertTrue(messages(1, 1).isEmpty());
		assertTrue(news().isEmpty());
	}
}
