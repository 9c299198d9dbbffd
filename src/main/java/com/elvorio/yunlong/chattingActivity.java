/*
 * Shows one conversation from the local database and lets the user report a friend or add group
 * members. onCreate publishes itself and the item in the application object, builds the list with
 * a clickable header, and registers for NewChatMessage. It then loads the first page and zeroes
 * the unread count. getMoreMessages prepends older pages using lastIdx as a cursor, and the
 * receiver appends live messages after checking that they belong to this conversation. The group
 * option chains two requests, guarded by the thread flag: getGroupMember, whose reply opens the
 * member picker, and then addGroupUser with the picked ids.
 */
package com.elvorio.yunlong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.GroupMemberItem;
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.MessageItem;
import com.elvorio.yunlong.items.NewsItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.util.SmileUtils;

/**
 * Chat screen of one conversation (sel_item): shows the stored messages, oldest at the top, and
 * the new ones of this conversation as they arrive. While it lives it is MyGlobal.chatWindow, so
 * the push receiver keeps the unread count at 0 and can close it (CloseChatWindow).
 */
public class chattingActivity extends MyBaseActivity {

	/**
	 * Request code of the member picker opened from the getGroupMember reply.
	 */
	static final int REQUEST_ADD_MEMBER = 1;

	NewsItem sel_item;
	/**
	 * The signed-in user's id, compared with senderIdx to label the user's own messages.
	 */
	long myIdx = 0;

	ListView lvList;
	TextView tvMore;
	/**
	 * True while the last page read was full, so older messages may remain; once it is false, the
	 * header row is removed.
	 */
	boolean isMore = false;
	// msgIdx of the oldest message loaded from the store, the cursor for the next older page
	long lastIdx = 0;
	public ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
	MyListAdapter adapter = null;

	MyBroadcastReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting);

		sel_item = getIntent().getParcelableExtra("sel_item");
		myIdx = myglobal.user.getUserIdx();
		myglobal.chatWindow = this;
		myglobal.chat_item = sel_item;

		initView();
		initReciever();
		RefreshData();
		resetMessageCount();
	}

	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvTitle)).setText(sel_item.name);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		// isGroup 0 is a one-to-one chat, where the right button files a report; any other value
		// makes it add members, matching the branch in onClick.
		if (sel_item.isGroup == 0) {
			((TextView) findViewById(R.id.tvRight)).setText("投诉");
		} else {
			((TextView) findViewById(R.id.tvRight)).setText("添加成员");
		}

		lvList = (ListView) findViewById(R.id.lvList);
		// The header row loads the next older page when clicked.
		tvMore = new TextView(mContext);
		tvMore.setText("查看更早的消息");
		tvMore.setGravity(Gravity.CENTER);
		int pad = MyUtil.convertDipToPixels(mContext, 10);
		tvMore.setPadding(pad, pad, pad, pad);
		tvMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing once no older page remains, or while a load or request holds the
				// thread flag.
				if (isMore && !getThread_flag()) {
					getMoreMessages();
				}
			}
		});
		// Passing false keeps the header out of item clicks, but it still takes a list position,
		// which is why the item listener subtracts getHeaderViewsCount.
		lvList.addHeaderView(tvMore, null, false);

		adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position includes the header, so with one header row, position 1 is
				// arrItems[0]; the range check drops the header and any stale position.
				int i = position - lvList.getHeaderViewsCount();
				if (i >= 0 && i < arrItems.size()) {
					MessageItem item = arrItems.get(i);
					// fileType 3 is the type the adapter labels as video; only such rows open the
					// player, with the content turned into a media URL.
					if (item.fileType == 3) {
						Intent it = new Intent(mContext, shipinActivity.class);
						it.putExtra("url", MyHttpConnection.getMediaURL(item.content));
						it.putExtra("title", "视频");
						startActivity(it);
					}
				}
			}
		});
	}

	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Macro.NewChatMessage);
		msgReceiver = new MyBroadcastReceiver();
		registerReceiver(msgReceiver, myIntentFilter);
	}

	/**
	 * The first page holds the 6 newest messages; the store gives them newest first, the list
	 * shows them oldest first.
	 */
	void RefreshData() {
		arrItems.clear();
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myIdx,
				sel_item.isGroup, sel_item.targetIdx, 0, "");
		// Walks the page backwards. For example, if the store returns messages 30, 29, 28,
		// arrItems becomes 28, 29, 30 and lastIdx becomes 28.
		for (int i = array.size() - 1; i >= 0; i--) {
			arrItems.add(array.get(i));
		}
		if (array.size() > 0) {
			lastIdx = array.get(array.size() - 1).msgIdx;
		}
		isMore = array.size() >= Macro.PAGE_FIRST_SIZE;
		showMoreRow();
		adapter.notifyDataSetChanged();
		// Scrolls to the last row, which holds the newest message.
		lvList.setSelection(lvList.getCount() - 1);
	}

	/**
	 * Older pages hold 20 messages older than lastIdx; a short page means nothing older is left.
	 */
	void getMoreMessages() {
		setThread_flag(true);
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myIdx,
				sel_item.isGroup, sel_item.targetIdx, lastIdx, "");
		for (int i = 0; i < array.size(); i++) {
			// Each older message is inserted at index 0. A page of 27, 26, 25 inserted one by one
			// therefore ends as 25, 26, 27, ahead of 28.
			arrItems.add(0, array.get(i));
		}
		if (array.size() > 0) {
			// The last element of a page is its oldest message, which becomes the cursor for the
			// next page.
			lastIdx = array.get(array.size() - 1).msgIdx;
		}
		isMore = array.size() >= Macro.PAGE_SIZE;
		showMoreRow();
		adapter.notifyDataSetChanged();
		// After the insert, this position lands at the boundary between the new rows and the
		// previous top row, so the view stays near where the user was instead of jumping.
		lvList.setSelection(array.size());
		setThread_flag(false);
	}

	void showMoreRow() {
		// The header is only ever removed, never re-added, so once isMore is false the list has no
		// more-row for the rest of the screen's life.
		if (!isMore && lvList.getHeaderViewsCount() > 0) {
			lvList.removeHeaderView(tvMore);
		}
	}

	/**
	 * Sets the stored summary's unread count to 0. With messages stored, the summary is rebuilt
	 * from the newest one (nothing happens when there is no summary row); without any, only a
	 * summary read from the store (Idx set) is written back, so a fresh group's row stays.
	 */
	void resetMessageCount() {
		if (DBUtil.getLastMessage(mContext, myIdx, sel_item.isGroup, sel_item.targetIdx) != null) {
			DBUtil.updateNewsItem(mContext, myIdx, sel_item.isGroup, sel_item.targetIdx, false);
		} else if (sel_item.Idx > 0) {
			DBUtil.addNews(mContext, sel_item, 0);
		}
		// Sent after the store changed so that screens showing unread counts can redraw them.
		Intent it = new Intent(Macro.RedrawMessageCount);
		mContext.sendBroadcast(it);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on every resume because another chat window may have taken these fields while
		// this one was in the background.
		myglobal.chatWindow = this;
		myglobal.chat_item = sel_item;
	}

	@Override
	protected void onDestroy() {
		if (msgReceiver != null)
			unregisterReceiver(msgReceiver);
		// Clears the globals only if this window still owns them, so a newer chat window keeps its
		// own.
		if (myglobal != null && myglobal.chatWindow == this) {
			myglobal.chatWindow = null;
			myglobal.chat_item = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			if (sel_item.isGroup == 0) {
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("friendIdx", sel_item.targetIdx);
				startActivity(it);
			} else {
				// One request at a time: a tap while getGroupMember or addGroupUser is pending is
				// ignored.
				if (getThread_flag())
					return;
				setThread_flag(true);
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("groupIdx", sel_item.targetIdx + "");
				// The reply reaches the handler with type getGroupMember; the thread flag stays
				// set until then.
				con.post(mContext, MyHttpConnection.getGroupMember, params, handler);
				showWaitingView();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADD_MEMBER && resultCode == RESULT_OK && data != null) {
			String selIdxs = data.getStringExtra("selIdxs");
			// An empty selection, or a request already running, sends nothing and the pick is
			// dropped.
			if (MyUtil.isEmpty(selIdxs) || getThread_flag())
				return;
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
			params.put("groupIdx", sel_item.targetIdx + "");
			params.put("idxList", selIdxs);
			con.post(mContext, MyHttpConnection.addGroupUser, params, handler);
			showWaitingView();
		}
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			// Checked before any parsing, so nothing touches a screen that has already closed.
			if (mContext == null) {
				return;
			}
			JSONObject jsContentObj = null;
			// state: 0 = parsed, 1 = network failure, 2 = bad content
			if (state != 1) {
				// Anything other than a network failure counts as bad content unless the body
				// parses to a JSON object; both an exception and a null parse leave the state at
				// 2.
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					}
				} catch (Exception e) {
				}
			}
			String result, message;
			switch (type) {
			// This case reads no reply, so the state computed above does not matter here.
			case MyHttpConnection.CloseChatWindow:
				// sent by the push receiver when this group is gone
				finish();
				break;
			case MyHttpConnection.getGroupMember:
				// Released before branching, so the option works again after any outcome.
				setThread_flag(false);
				hideWaitingView();
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					// When processErrorResult returns true, this handler shows nothing further for
					// that reply.
					if (!MyUtil.processErrorResult(mContext, result, message)) {
						if (result != null && result.equals("1")) {
							ArrayList<GroupMemberItem> arrMembers = new ArrayList<GroupMemberItem>();
							// A missing memberList still opens the picker, with an empty list of
							// existing members.
							JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("memberList");
							if (jsMyItemArray != null) {
								for (int i = 0; i < jsMyItemArray.size(); i++) {
									GroupMemberItem item = new GroupMemberItem();
									item.setPropertys((JSONObject) jsMyItemArray.get(i));
									arrMembers.add(item);
								}
							}
							Intent it = new Intent(mContext, selectMemberActivity.class);
							it.putExtra("call_type", selectMemberActivity.TYPE_ADD_GROUP_MEMBER);
							// The current members go to the picker, which returns the chosen ids
							// as selIdxs to onActivityResult.
							it.putParcelableArrayListExtra("arrayAlreadyMember", arrMembers);
							startActivityForResult(it, REQUEST_ADD_MEMBER);
						} else {
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case MyHttpConnection.addGroupUser:
				setThread_flag(false);
				hideWaitingView();
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					if (!MyUtil.processErrorResult(mContext, result, message)) {
						// Success only shows a toast; the message list is not reloaded.
						if (result != null && result.equals("1")) {
							Toast.makeText(mContext, "添加成功！", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
		}
	};

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips intents without an action and anything that arrives after onDestroy.
			if (intent == null || intent.getAction() == null || mContext == null)
				return;
			if (intent.getAction().equals(Macro.NewChatMessage)) {
				MessageItem item = intent.getParcelableExtra("msgItem");
				boolean isMine;
				if (sel_item.isGroup == 0) {
					// A one-to-one message belongs here if the friend sent it or it was sent to
					// the friend, so both directions show. A group message must carry this group's
					// id as receiverIdx.
					isMine = item.isGroup == 0 && (item.senderIdx == sel_item.targetIdx
							|| item.receiverIdx == sel_item.targetIdx);
				} else {
					isMine = item.isGroup == 1 && item.receiverIdx == sel_item.targetIdx;
				}
				if (isMine) {
					// Appended at the newest end and scrolled into view; lastIdx is left alone
					// because it tracks the oldest row.
					arrItems.add(item);
					adapter.notifyDataSetChanged();
					lvList.setSelection(lvList.getCount() - 1);
				}
			}
		}
	}

	public class MyListAdapter extends BaseAdapter {

		Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public MessageItem getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_chat, null);
				viewHolder = new ViewHolder();
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.tvContent = (TextView) v.findViewById(R.id.tvContent);
				viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			MessageItem item = getItem(position);
			if (item != null) {
				// In groups every row shows the sender's name; in a one-to-one chat, own messages
				// get the fixed label and the others get the conversation name.
				if (sel_item.isGroup == 1) {
					viewHolder.tvName.setText(item.senderName);
				} else if (item.senderIdx == myIdx) {
					viewHolder.tvName.setText("我");
				} else {
					viewHolder.tvName.setText(sel_item.name);
				}
				// Media types show a placeholder label, while any other fileType is shown as text
				// with emoticon spans.
				if (item.fileType == 1) {
					viewHolder.tvContent.setText("[图片]");
				} else if (item.fileType == 2) {
					viewHolder.tvContent.setText("[音频]");
				} else if (item.fileType == 3) {
					viewHolder.tvContent.setText("[视频]");
				} else if (item.fileType == 4) {
					viewHolder.tvContent.setText("[位置]");
				} else {
					viewHolder.tvContent.setText(SmileUtils.getSmiledText(mContext,
							item.content, viewHolder.tvContent.getTextSize()),
							TextView.BufferType.SPANNABLE);
				}
				// msgDate is converted to a date by TimeStamp2Date and then formatted for the chat
				// row.
				viewHolder.tvDate.setText(MyUtil.getChatDateTime(MyUtil.TimeStamp2Date(item.msgDate)));
			}
			return v;
		}
	}

	public class ViewHolder {
		TextView tvName = null;
		TextView tvContent = null;
		TextView tvDate = null;
	}
}
