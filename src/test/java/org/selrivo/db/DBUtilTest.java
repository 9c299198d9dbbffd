/*
 * Exercises DBUtil's store for conversations, chat messages, platform messages with their
 * articles, local accounts and the open log, with each test on a fresh copy of the database asset.
 * The builders news(), msg() and pmsg() derive each row's date from one base plus a number of
 * seconds. A higher number is therefore a newer date, and the expected orders can be traced by
 * hand. Steps within a test build on the rows that earlier steps left.
 */
package org.selrivo.db;

import static org.junit.Assert.*;
import android.content.Context;

import com.elvorio.yunlong.items.MessageItem;
import com.elvorio.yunlong.items.NewsItem;
import com.elvorio.yunlong.items.PlatformMsgItem;
import com.elvorio.yunlong.items.PlatformNewsItem;
import com.elvorio.yunlong.items.UserItem;

import host.Device;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store's public calls, one area a test. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Copying the asset before each test drops every row the previous test wrote.
		Device.database();
	}

	static NewsItem news(long user, int isGroup, long target, String name, long date) {
		NewsItem n = new NewsItem();
		n.userIdx = user;
		n.isGroup = isGroup;
		n.targetIdx = target;
		n.name = name;
		n.content = "c" + date;
		// The date is base + date seconds in milliseconds; date 7 gives 1714529007000.
		n.msgDate = String.valueOf(1714529000000L + date * 1000);
		return n;
	}

	static MessageItem msg(long user, int isGroup, long msgIdx, long sender, long receiver) {
		MessageItem m = new MessageItem();
		m.userIdx = user;
		m.isGroup = isGroup;
		m.msgIdx = msgIdx;
		m.senderIdx = sender;
		m.receiverIdx = receiver;
		m.senderName = "s" + sender;
		m.content = "m" + msgIdx;
		// msgIdx doubles as the date offset, so message order and date order agree.
		m.msgDate = String.valueOf(1714529000000L + msgIdx * 1000);
		return m;
	}

	ArrayList<NewsItem> newsOf(long user) {
		return DBUtil.readNewsList(ctx, user, null, null);
	}

	@Test
	public void conversationSummaries() throws Exception {
		// pages of 20, newest first, the next page older than the last date shown
		for (int i = 1; i <= 25; i++) DBUtil.addNews(ctx, news(1, 0, i, i == 7 ? "O'Brien" : "n" + i, i));
		// A row of account 9 must not show in account 1's lists.
		DBUtil.addNews(ctx, news(9, 0, 1, "other account", 99));
		ArrayList<NewsItem> page1 = newsOf(1);
		assertEquals(20, page1.size());
		assertEquals(25, page1.get(0).targetIdx);
		// Page 1 holds targets 25 down to 6; page 2 asks for rows older than target 6's date and
		// gets 5 down to 1.
		ArrayList<NewsItem> page2 = DBUtil.readNewsList(ctx, 1, page1.get(19).msgDate, null);
		assertEquals(5, page2.size());
		assertEquals(5, page2.get(0).targetIdx);
		// a pinned row older than the last row shown is not shown again, and no row is skipped
		DBUtil.setTopStatus(ctx, 1, 0, 2);
		page1 = newsOf(1);
		assertEquals(2, page1.get(0).targetIdx);
		// With target 2 pinned, page 1 is 2, then 25 down to 7. Page 2, older than 7, gives 6, 5,
		// 4, 3, 1 and leaves out the pinned 2 already shown.
		page2 = DBUtil.readNewsList(ctx, 1, page1.get(19).msgDate, null);
		assertEquals(5, page2.size());
		assertEquals(6, page2.get(0).targetIdx);
		assertEquals(1, page2.get(4).targetIdx);
		// The quote in the keyword is matched as text; only the target 7 row contains it.
		ArrayList<NewsItem> found = DBUtil.readNewsList(ctx, 1, null, "O'B");
		assertEquals(1, found.size());
		assertEquals(7, found.get(0).targetIdx);

		// one row per conversation: addNews updates it; -1 counts one more unread, >= 0 replaces
		NewsItem a = news(2, 0, 3, "A", 1);
		// -1 adds one to the stored count, giving 1. Passing 3 then sets it to 3, and the next -1
		// makes it 4 while the content is replaced by the newer text.
		DBUtil.addNews(ctx, a, -1);
		assertEquals(1, newsOf(2).get(0).msgCount);
		DBUtil.addNews(ctx, a, 3);
		a.content = "newer";
		DBUtil.addNews(ctx, a, -1);
		assertEquals(1, newsOf(2).size());
		assertEquals(4, newsOf(2).get(0).msgCount);
		assertEquals("newer", newsOf(2).get(0).content);
		NewsItem g = news(2, 1, 3, "G", 2);
		g.msgCount = 2;
		DBUtil.addNews(ctx, g);
		assertEquals(2, newsOf(2).size());
		// The group row's 2 plus the friend row's 4 give 6; resetting the friend row to 0 leaves
		// 2.
		assertEquals(6, DBUtil.getTotalUnreadCount(ctx, 2));
		DBUtil.addNews(ctx, a, 0);
		assertEquals(2, DBUtil.getTotalUnreadCount(ctx, 2));

		// renames touch only their kind of row, quotes kept
		DBUtil.updateGroupName(ctx, 2, 3, "群'1");
		// Friend 3 and group 3 share a target, so each rename must pick its row by kind; the group
		// row comes first because its date is newer.
		DBUtil.updateFriendName(ctx, 2, 3, "友'1");
		assertEquals("群'1", newsOf(2).get(0).name);
		assertEquals("友'1", newsOf(2).get(1).name);

		// pins: latest pin first, then by date; clearing a pin puts it back in date order
		NewsItem b = news(2, 0, 4, "B", 3);
		DBUtil.addNews(ctx, b);
		DBUtil.setTopStatus(ctx, 2, 0, 4);
		final long pinned = System.currentTimeMillis() / 1000;
		Device.waitFor(() -> System.currentTimeMillis() / 1000 > pinned); // pin times are in seconds
		// Pinned later than B, friend 3 moves ahead of it.
		DBUtil.setTopStatus(ctx, 2, 0, 3);
		assertEquals(3, newsOf(2).get(0).targetIdx);
		assertEquals(0, newsOf(2).get(0).isGroup);
		assertEquals(4, newsOf(2).get(1).targetIdx);
		// Unpinned, friend 3 falls back to date order, behind pinned B and the group row dated 2.
		DBUtil.clearTopStatus(ctx, 2, 0, 3);
		assertEquals(4, newsOf(2).get(0).targetIdx);
		assertEquals(1, newsOf(2).get(1).isGroup);
		assertEquals(0, DBUtil.getTopStatus(ctx, 2, 0, 3));

		// delete
		DBUtil.delNews(ctx, b);
		// Deleting B leaves friend 3 and group 3.
		assertEquals(2, newsOf(2).size());

		// rebuild from the last message (count 0), delete when none is left or isClear
		DBUtil.addMessage(ctx, msg(2, 0, 40, 3, 2));
		DBUtil.addMessage(ctx, msg(2, 0, 41, 2, 3));
		DBUtil.addNews(ctx, a, 5);
		// With false, the row is rebuilt from the last stored message, 41, and its count is reset
		// to 0. With true, it is removed. Group 3 has no messages, so its row is removed even with
		// false.
		DBUtil.updateNewsItem(ctx, 2, 0, 3, false);
		NewsItem rebuilt = DBUtil.readNewsList(ctx, 2, null, "A").get(0);
		assertEquals("m41", rebuilt.content);
		assertEquals(0, rebuilt.msgCount);
		DBUtil.updateNewsItem(ctx, 2, 0, 3, true);
		assertEquals(1, newsOf(2).size());
		DBUtil.updateNewsItem(ctx, 2, 1, 3, false);
		assertEquals(0, newsOf(2).size());
	}

	@Test
	public void chatMessages() {
		// stored once per msgIdx
		assertTrue(DBUtil.addMessage(ctx, msg(1, 0, 1, 2, 1)));
		// A second message with the same msgIdx in the same conversation is refused.
		assertFalse(DBUtil.addMessage(ctx, msg(1, 0, 1, 2, 1)));
		// Even indexes are sent by user 1 and odd ones by friend 2. Message 31 belongs to friend 3
		// and 32 to account 2, so neither shows in this conversation.
		for (int i = 2; i <= 30; i++) DBUtil.addMessage(ctx, i % 2 == 0 ? msg(1, 0, i, 1, 2) : msg(1, 0, i, 2, 1));
		DBUtil.addMessage(ctx, msg(1, 0, 31, 3, 1));
		DBUtil.addMessage(ctx, msg(2, 0, 32, 2, 1));

		// first page: the 6 newest in both directions; then 20 older than the last shown
		ArrayList<MessageItem> page1 = DBUtil.readMessageList(ctx, 1, 0, 2, 0, null);
		// A start of 0 gives the 6 newest, 30 down to 25. Start 25 gives the 20 before it, 24 down
		// to 5, and start 5 gives only 4 down to 1.
		assertEquals(6, page1.size());
		assertEquals(30, page1.get(0).msgIdx);
		assertEquals(1, page1.get(0).senderIdx);
		assertEquals(2, page1.get(1).senderIdx);
		ArrayList<MessageItem> page2 = DBUtil.readMessageList(ctx, 1, 0, 2, 25, null);
		assertEquals(20, page2.size());
		assertEquals(24, page2.get(0).msgIdx);
		assertEquals(4, DBUtil.readMessageList(ctx, 1, 0, 2, 5, null).size());
		assertEquals(30, DBUtil.getLastMessage(ctx, 1, 0, 2).msgIdx);

		// group messages keep the sender's name and the group in receiverIdx
		assertNull(DBUtil.getLastMessage(ctx, 1, 1, 5));
		DBUtil.addMessage(ctx, msg(1, 1, 1, 3, 5));
		// msgIdx 2 is already a friend message, yet the group message with that index is stored.
		assertTrue(DBUtil.addMessage(ctx, msg(1, 1, 2, 2, 5)));
		MessageItem last = DBUtil.getLastMessage(ctx, 1, 1, 5);
		assertEquals("s2", last.senderName);
		assertEquals(5, last.receiverIdx);

		// played
		assertEquals(0, DBUtil.readMessageList(ctx, 1, 1, 5, 0, null).get(0).played);
		DBUtil.setMsgRead(ctx, 1, 2, 1);
		assertEquals(1, DBUtil.readMessageList(ctx, 1, 1, 5, 0, null).get(0).played);

		// clear: only the numbers in the list, nothing for a list without numbers, else all
		DBUtil.clearMessageList(ctx, 1, 0, 2, " 12, x,7");
		ArrayList<MessageItem> left = DBUtil.readMessageList(ctx, 1, 0, 2, 13, null);
		assertEquals(10, left.size());
		assertEquals(11, left.get(0).msgIdx);
		assertEquals(8, left.get(3).msgIdx);
		assertEquals(6, left.get(4).msgIdx);
		DBUtil.clearMessageList(ctx, 1, 0, 2, "x, y");
		assertEquals(10, DBUtil.readMessageList(ctx, 1, 0, 2, 13, null).size());
		// null clears the whole friend 2 conversation, while friend 3 and group 5 keep their
		// messages.
		DBUtil.clearMessageList(ctx, 1, 0, 2, null);
		assertNull(DBUtil.getLastMessage(ctx, 1, 0, 2));
		assertEquals(31, DBUtil.getLastMessage(ctx, 1, 0, 3).msgIdx);
		assertEquals(2, DBUtil.getLastMessage(ctx, 1, 1, 5).msgIdx);
	}

	static PlatformMsgItem pmsg(long msgIdx, int fileType, String content) {
		PlatformMsgItem p = new PlatformMsgItem();
		p.userIdx = 1;
		p.msgIdx = msgIdx;
		p.fileType = fileType;
		p.content = content;
		p.msgDate = String.valueOf(1714529000000L + msgIdx * 1000);
		return p;
	}

	@Test
	public void platformMessagesAndArticles() {
		// A repeated msgIdx is refused here too.
		assertTrue(DBUtil.addPlatformMessage(ctx, pmsg(7, 0, "欢迎")));
		assertFalse(DBUtil.addPlatformMessage(ctx, pmsg(7, 0, "欢迎")));
		assertTrue(DBUtil.addPlatformMessage(ctx, pmsg(8, 10, "1")));
		PlatformMsgItem set = DBUtil.getLastPlatformMessage(ctx, 1);
		assertEquals(8, set.msgIdx);
		for (int sub = 1; sub <= 3; sub++) {
			PlatformNewsItem n = new PlatformNewsItem();
			n.userIdx = 1;
			n.newsIdx = 1;
			n.subIdx = sub;
			// Article 2 is marked main and is read back ahead of articles 1 and 3.
			n.mainFlag = sub == 2 ? 1 : 0;
			n.title = "t" + sub;
			// Articles hang on the stored message's row id, read back as Idx, and not on its
			// msgIdx.
			n.parentIdx = set.Idx;
			DBUtil.addPlatformNewsMessage(ctx, n);
		}
		// a message stored later with a lower msgIdx is the last row, not the highest index
		DBUtil.addPlatformMessage(ctx, pmsg(5, 0, "旧"));
		assertEquals(5, DBUtil.getLastPlatformMessage(ctx, 1).msgIdx);
		// The highest index stored, 8, is returned, unlike the last row.
		assertEquals(8, DBUtil.getLastPlatformMsgIdx(ctx, 1));
		assertNull(DBUtil.getLastPlatformMessage(ctx, 2));

		// Lists are ordered by date, newest first: 8, 7, 5. Only message 8 gets its articles, main
		// one first, and messages without articles keep arrNews null.
		ArrayList<PlatformMsgItem> list = DBUtil.readPlatformMessageList(ctx, 1, null, null);
		assertEquals(3, list.size());
		assertEquals(8, list.get(0).msgIdx);
		assertEquals(3, list.get(0).arrNews.size());
		assertEquals("t2", list.get(0).arrNews.get(0).title);
		assertEquals("t1", list.get(0).arrNews.get(1).title);
		assertNull(list.get(1).arrNews);
		// Older than message 8's date leaves 7 and 5; the keyword matches the content of message 5
		// alone.
		ArrayList<PlatformMsgItem> older = DBUtil.readPlatformMessageList(ctx, 1, list.get(0).msgDate, null);
		assertEquals(2, older.size());
		assertEquals(7, older.get(0).msgIdx);
		assertEquals(1, DBUtil.readPlatformMessageList(ctx, 1, null, "旧").size());
	}

	static UserItem user(long idx, String phone, String pass) {
		UserItem u = new UserItem();
		u.setUserIdx(idx);
		u.setUserPhone(phone);
		u.setUserPassword(pass);
		u.setUserName("u" + idx);
		return u;
	}

	@Test
	public void localAccounts() {
		UserItem u = user(3, "13800000003", "333333");
		DBUtil.updateUser(ctx, u, true);
		assertEquals(3, DBUtil.getUserInfo(ctx, "13800000003", "333333").getUserIdx());
		// saved again without the password: still one row, password emptied
		DBUtil.updateUser(ctx, u, false);
		assertEquals(1, DBUtil.readUserList(ctx).size());
		assertNull(DBUtil.getUserInfo(ctx, "13800000003", "333333"));
		assertEquals("", DBUtil.readUserList(ctx).get(0).getUserPassword());

		// a quote in the password is matched as text
		DBUtil.updateUserPass(ctx, 3, "a'b");
		// A quote in the password, and a string built of quotes and OR, are both compared as
		// literal text.
		assertNotNull(DBUtil.getUserInfo(ctx, "13800000003", "a'b"));
		assertNull(DBUtil.getUserInfo(ctx, "13800000003", "x' OR '1'='1"));
		DBUtil.updateUserPhone(ctx, 3, "13900000003");
		// After the phone change, only the new phone together with the password finds the user.
		assertNull(DBUtil.getUserInfo(ctx, "13800000003", "a'b"));
		assertEquals("u3", DBUtil.getUserInfo(ctx, "13900000003", "a'b").getUserName());

		// security takes only 0 or 1
		DBUtil.updateUserSecurity(ctx, 3, 1);
		// 2 is outside the accepted values and leaves the stored 1 in place.
		DBUtil.updateUserSecurity(ctx, 3, 2);
		assertEquals(1, DBUtil.readUserList(ctx).get(0).getSecurity());
		DBUtil.updateUserSecurity(ctx, 3, 0);
		assertEquals(0, DBUtil.readUserList(ctx).get(0).getSecurity());

		DBUtil.updateUser(ctx, user(1, "13800000001", "111111"), true);
		ArrayList<UserItem> all = DBUtil.readUserList(ctx);
		// User 1 comes first in the list; deleting it leaves user 3 alone.
		assertEquals(2, all.size());
		assertEquals(1, all.get(0).getUserIdx());
		DBUtil.deleteUser(ctx, all.get(0));
		assertEquals(3, DBUtil.readUserList(ctx).get(0).getUserIdx());
		assertEquals(1, DBUtil.readUserList(ctx).size());
	}

	@Test
	public void openLog() {
		// The log is kept per ordered pair: logging (1, 2) twice still reads as opened, while the
		// reversed pair (2, 1) stays unlogged.
		assertFalse(DBUtil.checkOpenUser(ctx, 1, 2));
		DBUtil.addOpenUserLog(ctx, 1, 2);
		DBUtil.addOpenUserLog(ctx, 1, 2);
		assertTrue(DBUtil.checkOpenUser(ctx, 1, 2));
		assertFalse(DBUtil.checkOpenUser(ctx, 2, 1));
	}
}
