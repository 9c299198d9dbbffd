/*
 * Robolectric tests of the friend picker in its select-one and add-member modes, of the
 * create-group screen, and of the '#' section for a name with no pinyin. open builds a screen with
 * the given intent and waits until its list has rows; tap clicks a row by position using a freshly
 * built row view; names reads each row's name text from the adapter. Signing in as a different
 * account changes which friends the list shows.
 */
package com.elvorio.yunlong;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.yunlong.items.GroupMemberItem;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.selrivo.db.DBUtil;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Before
	public void setUp() {
		Device.server();
	}

	@Test
	public void pickOneListsFriendsWithTheReferrerFirstAndReturnsThePick() throws Exception {
		Device.signIn("13800000001", "111111");
		// User 1's friends are listed with the referrer first; tapping row 1 returns that friend's
		// index as a string together with the name, and finishes.
		Activity picker = open(selectMemberActivity.class, new Intent().putExtra("call_type", selectMemberActivity.TYPE_SELECT_ONE));
		assertEquals(asList("李娜", "王芳"), names(picker));
		tap(picker, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("3", shadowOf(picker).getResultIntent().getStringExtra("userIdx"));
		assertEquals("王芳", shadowOf(picker).getResultIntent().getStringExtra("userName"));
		assertTrue(picker.isFinishing());

		Device.signIn("13800000002", "222222");
		// Without a call_type the picker still lists user 2's friends in their own order.
		assertEquals(asList("张伟", "Tom"), names(open(selectMemberActivity.class, new Intent())));
	}

	@Test
	public void addModeLocksMembersAndReturnsTheCheckedOnes() throws Exception {
		Device.signIn("13800000001", "111111");
		GroupMemberItem member = new GroupMemberItem();
		member.userIdx = 2;
		ArrayList<GroupMemberItem> members = new ArrayList<GroupMemberItem>(asList(member));
		// User 2 is passed as a member, so row 0 cannot be checked; confirming with nothing
		// checked shows a toast and keeps the picker open.
		Activity picker = open(selectMemberActivity.class, new Intent().putExtra("call_type", selectMemberActivity.TYPE_ADD_GROUP_MEMBER)
				.putParcelableArrayListExtra("arrayAlreadyMember", members));
		tap(picker, 0); // 李娜, already in the group
		picker.findViewById(R.id.loOption).performClick();
		assertEquals("请选择推广员！", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		tap(picker, 1);
		picker.findViewById(R.id.loOption).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Only the newly checked friend, user 3, is returned.
		assertEquals("3", shadowOf(picker).getResultIntent().getStringExtra("selIdxs"));
	}

	@Test
	public void createGroupAsksANameThenStoresTheConversationAndOpensTheChat() throws Exception {
		Device.signIn("13800000001", "111111");
		Activity create = open(createGroupActivity.class, new Intent());
		// Both friends are ticked; the option then opens the name dialog.
		tap(create, 0);
		tap(create, 1);
		create.findViewById(R.id.loOption).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // runs the dialog's pending dismiss
		assertEquals("请输入群名称！", ShadowToast.getTextOfLatestToast());
		// With an empty name the dialog stays showing.
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.etValue)).setText("周末爬山");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once a name is given, the conversation is stored as a group with its fixed first
		// message, and the chat opens with the same target index.
		Device.waitFor(() -> create.isFinishing());
		NewsItem stored = DBUtil.readNewsList(RuntimeEnvironment.getApplication(), 1, null, "").get(0);
		assertEquals("周末爬山", stored.name);
		assertEquals("创建聊天", stored.content);
		assertEquals(1, stored.isGroup);
		Intent chat = shadowOf(create).getNextStartedActivity();
		assertEquals(chattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(stored.targetIdx, ((NewsItem) chat.getParcelableExtra("sel_item")).targetIdx);
	}

	@Test
	public void aFriendNameWithNoPinyinIsListedUnderHash() throws Exception {
		// User 3 renames itself to a single emoji, which has no pinyin.
		Device.signIn("13800000003", "333333");
		modifyInfoActivity edit = Robolectric.buildActivity(modifyInfoActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.etNickname)).setText("\uD83D\uDE00");
		edit.findViewById(R.id.loOption).performClick();
		Device.waitFor(() -> edit.isFinishing());

		Device.signIn("13800000001", "111111");
		for (Class<? extends Activity> c : asList(createGroupActivity.class, selectMemberActivity.class)) {
			Activity a = open(c, new Intent());
			// Both screens sort the emoji name first and head its section with '#'.
			assertEquals(asList("\uD83D\uDE00", "李娜"), names(a));
			ListView lv = (ListView) a.findViewById(R.id.lvList);
			assertEquals("#", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvAlpha)).getText().toString());
		}
	}

	/** Opens the screen and waits for its friend list from the server. */
	private static Activity open(Class<? extends Activity> c, Intent it) throws Exception {
		Activity a = Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lvList);
		// Waiting for a non-empty adapter covers the friend list arriving from the server after
		// setup.
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return a;
	}

	private static void tap(Activity a, int row) {
		ListView lv = (ListView) a.findViewById(R.id.lvList);
		// The row view is rebuilt from the adapter, and the position is passed as both position
		// and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
	}

	private static List<String> names(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvList);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvName)).getText().toString());
		return out;
	}
}
