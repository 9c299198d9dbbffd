/*
 * Shows the signed-in user's list of conversations, read page by page from the local database, and
 * lets the user open a chat, pull to reload, load older pages, or swipe a row to delete it or save
 * a group to contacts. On a user's first visit it also asks the server for the latest
 * conversations; the handler stores them and broadcasts RedrawMessageCount, which this activity's
 * own receiver answers by reloading the first page from the database. The thread flag, set and
 * read through setThread_flag and getThread_flag, is shared by the refresh, load-more, swipe and
 * handler paths, so only one load or request runs at a time. arrItems backs the adapter, and each
 * change to it is followed by notifyDataSetChanged.
 */
package com.elvorio.yunlong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.NewsItem;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.util.SmileUtils;

public class xiaoxiActivity extends MyBaseActivity2 implements
		PullToRefreshSwipeMenuListView.IXListViewListener {

	PullToRefreshSwipeMenuListView lvList;

	MyBroadcastReceiver redrawReceiver;
	/**
	 * True when the last page read from the database was full, so another page may exist;
	 * onLoadMore reads a further page only while this is set.
	 */
	boolean isMore = false;
	/**
	 * Rows in the order the database returns them; getMoreNews uses the msgDate of the last entry
	 * as the cursor for the next page.
	 */
	public ArrayList<NewsItem> arrItems = new ArrayList<NewsItem>();
	MyListAdapter adapter = null;
	private Handler mHandler = new Handler();
	int sel_position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoxi);
		// Order matters: lvList must be found before listeners are attached, and the adapter must
		// exist before RefreshData calls notifyDataSetChanged.
		initView();
		initListViewListener();
		initReciever();
		// The local page is shown at once, before any server reply arrives.
		RefreshData();
		// first visit of this user: ask the server once for the latest conversations
		if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
				"newsRead" + myglobal.user.getUserIdx(), false)) {
			// The handler's getLastNewsList branch clears this flag; until then pull-to-refresh,
			// load-more and swipe actions do nothing.
			setThread_flag(true);
			showWaitingView();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
			new MyHttpConnection().post(mContext, MyHttpConnection.getLastNewsList, params, handler);
		}
	}

	void initView() {
		this.waitingBox = (RelativeLayout) this
				.findViewById(R.id.section_progress);
		this.waitingBox.bringToFront();
		// Brought to the front so that, once shown, it covers the list; it stays hidden until a
		// request starts.
		this.waitingBox.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvTitle)).setText("消息");
		findViewById(R.id.btnBack)
				.setVisibility(View.INVISIBLE);
		findViewById(R.id.llSearch)
				.setOnClickListener(this);

		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
	}

	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter
				.addAction(Macro.RedrawMessageCount);
		myIntentFilter
				.addAction(Macro.ChangeGroupInfo);
		redrawReceiver = new MyBroadcastReceiver();
		registerReceiver(redrawReceiver, myIntentFilter);
	}

	void initListViewListener() {

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// The view type is the row's isGroup value from the adapter: 0 gets only a delete
				// button, 1 gets save-to-contacts and then delete.
				switch (menu.getViewType()) {
				case 0:
					createMenu1(menu);
					break;
				case 1:
					createMenu2(menu);
					break;
				}
			}
		};

		lvList.setMenuCreator(creator);
		lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The index is the button's position within the row's own menu, so index 0 means
				// delete for a personal row but save for a group row, and index 1 exists only for
				// group rows.
				switch (index) {
				case 0:
					// The bounds check guards against a position that no longer fits the list, and
					// the flag check ignores taps while a load or request is running.
					if (position >= 0 && position < arrItems.size()
							&& !getThread_flag()) {
						NewsItem item = arrItems.get(position);
						if (item.isGroup == 0) {
							// Removed from the database first and then from the list, so the next
							// reload does not bring the row back.
							DBUtil.delNews(mContext, item);
							arrItems.remove(item);
							adapter.notifyDataSetChanged();
						} else {
							// The flag stays set until addGroupToContact is answered in handler,
							// which blocks other swipe actions, refresh and load-more until then.
							setThread_flag(true);
							MyHttpConnection con = new MyHttpConnection();
							RequestParams params = new RequestParams();
							params.put("userToken",
									myglobal.user.getUserToken());
							params.put(
									"installId",
									MyUtil.readSecurePrefer(mContext,
											Macro.KEY_WSY_GETUI_CID));
							params.put("groupIdx",
									item.targetIdx + "");
							con.post(mContext, MyHttpConnection.addGroupToContact, params, handler);
							showWaitingView();
						}
					}
					break;
				case 1:
					if (position >= 0 && position < arrItems.size()
							&& !getThread_flag()) {
						NewsItem item = arrItems.get(position);
						// Index 1 only exists in the group menu; the isGroup check keeps the
						// delete to group rows.
						if (item.isGroup == 1) {
							DBUtil.delNews(mContext, item);
							arrItems.remove(item);
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
			}
		});

		lvList.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}

		});

		lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list's header row shifts positions by one
				int i = position - 1;
				if (i >= 0 && i < arrItems.size()) {
					NewsItem item = arrItems.get(i);
					gotoChatting(item);
				}
			}
		});

		// The adapter's context is this activity; getView casts it to UIBaseActivity to load
		// portraits.
		adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);
		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(true);
		lvList.setXListViewListener(this);
	}

	private void createMenu1(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		// 95 dp is converted to pixels for the screen density, so the button keeps the same
		// physical width on every device.
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle("删除");
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	private void createMenu2(SwipeMenu menu) {
		SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
		openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
		openItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		openItem.setTitle("保存到通讯录");
		openItem.setTitleSize(15);
		openItem.setTitleColor(Color.WHITE);
		// Added first, so it is index 0 in onMenuItemClick; the delete button below becomes index
		// 1.
		menu.addMenuItem(openItem);
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle("删除");
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a 500 ms delay, rows are redrawn from the current arrItems; this is skipped while
		// a load or request holds the flag or when the list is empty.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!getThread_flag() && adapter != null
						&& arrItems.size() > 0) {
					adapter.notifyDataSetChanged();
				}
			}

		}, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llSearch:
			Intent it = new Intent(mContext, xiaoxiSearchActivity.class);
			startActivity(it);
			break;
		}
	}

	void RefreshData() {
		// Always starts over from the first page: the null cursor asks readNewsList for the newest
		// rows. With a page size of 20, reading 20 rows sets isMore and reading 12 clears it.
		arrItems.clear();
		ArrayList<NewsItem> array = DBUtil.readNewsList(mContext, myglobal.user
				.getUserIdx(), null, "");
		arrItems.addAll(array);
		if (array.size() < Macro.PAGE_SIZE) {
			isMore = false;
		} else {
			isMore = true;
		}
		// Clears the thread flag and stops both list animations, so this method also ends a
		// pull-to-refresh or load-more gesture.
		setThread_flag(false);
		setRefreshTime();
		stopRefresh();
		stopLoadMore();
		adapter.notifyDataSetChanged();
	}

	void getMoreNews() {
		this.setThread_flag(true);
		// With an empty list the cursor stays an empty string.
		String lastDate = "";
		if (arrItems.size() > 0) {
			lastDate = arrItems.get(arrItems.size() - 1).msgDate;
		}
		ArrayList<NewsItem> array = DBUtil.readNewsList(mContext, myglobal.user
				.getUserIdx(), lastDate, "");
		if (array.size() > 0) {
			arrItems.addAll(array);
			if (array.size() < Macro.PAGE_SIZE) {
				isMore = false;
			} else {
				isMore = true;
			}
			adapter.notifyDataSetChanged();
		} else {
			// An empty page means nothing older is left, so load-more stops asking.
			isMore = false;
		}
		stopLoadMore();
		// The flag is held only around this synchronous database read.
		this.setThread_flag(false);
	}

	void gotoChatting(NewsItem item) {
		Intent it = new Intent(mContext, chattingActivity.class);
		// putExtra accepts this item only because NewsItem is Parcelable or Serializable, so the
		// chat screen receives its own copy.
		it.putExtra("sel_item", item);
		startActivity(it);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in initReciever; the null check covers an onCreate that failed
		// before registering.
		if (redrawReceiver != null)
			unregisterReceiver(redrawReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super for the back key keeps the activity's default
			// back handling from starting here.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply comes as a message whose data bundle holds the request type, a transport
			// state and the raw response body.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext != null) {
				JSONObject jsContentObj = null;
				JSONArray jsMyItemArray;
				String result = "", message = "";
				// state: 0 = parsed, 1 = network failure, 2 = bad content
				if (state != 1) {
					// Any state other than a network failure is checked again by parsing. A body
					// that is not JSON throws and stays 2; a body that parses to null also stays
					// 2.
					state = 2;
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							state = 0;
						} else {
							state = 2;
						}
					} catch (Exception e) {
					}
				}
				switch (type) {
				case MyHttpConnection.getLastNewsList:
					// Every outcome clears the flag, hides the spinner and stops the list
					// animations before the result is reported.
					setThread_flag(false);
					hideWaitingView();
					setRefreshTime();
					stopRefresh();
					stopLoadMore();
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network,
								Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content,
								Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						result = jsContentObj.getString("result");
						message = jsContentObj.getString("msg");
						// When processErrorResult returns true, nothing else is done for this
						// reply.
						if (!MyUtil.processErrorResult(mContext, result,
								message)) {
							if (result != null && result.equals("1")) {
								// Set only when result is "1", so a failed fetch is tried again on
								// the next onCreate.
								MyUtil.putBooleanPreferences(mContext,
										"newsRead"+myglobal.user.getUserIdx(), true);
								jsMyItemArray = (JSONArray) jsContentObj
										.get("msgList");
								if (jsMyItemArray != null) {
									for (int i = 0; i < jsMyItemArray.size(); i++) {
										JSONObject jsMyItemObj = (JSONObject) jsMyItemArray
												.get(i);
										NewsItem item = new NewsItem();
										item.setPropertys(jsMyItemObj);
										// Each item is appended and saved; the broadcast below
										// makes the receiver call RefreshData, which replaces the
										// list with the first page read from the database.
										arrItems.add(item);
										DBUtil.addNews(mContext,item);
									}
								}
								// Cleared even though server items were added, so load-more stays
								// off until the next RefreshData sets isMore again.
								isMore = false;
								if (arrItems.size() > 0) {
									Intent it = new Intent(
											Macro.RedrawMessageCount);
									mContext.sendBroadcast(it);
								}
							} else {
								Toast.makeText(mContext, message,
										Toast.LENGTH_SHORT).show();
							}
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case MyHttpConnection.addGroupToContact:
					// The flag was set in the swipe handler; clearing it here enables swipe,
					// refresh and load-more again.
					setThread_flag(false);
					hideWaitingView();
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network,
								Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content,
								Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						result = jsContentObj.getString("result");
						message = jsContentObj.getString("msg");
						if (!MyUtil.processErrorResult(mContext, result,
								message)) {
							if (result != null && result.equals("1")) {
								Toast.makeText(mContext, "保存成功！",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, message,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				}
			}
		}
	};

	void setRefreshTime() {
		// Stores the current time, as month-day and hour:minute:second, through RefreshTime;
		// stopRefresh reads it back for the list header.
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss",
				Locale.getDefault());
		RefreshTime.setRefreshTime(getApplicationContext(),
				df.format(new Date()));
	}

	private void stopRefresh() {
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	private void stopLoadMore() {
		lvList.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// While a load or request is running, only the pull animation is stopped and no data is
		// read.
		if (!getThread_flag()) {
			RefreshData();
		} else {
			stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Reads a page only when idle and when the last page was full; otherwise the footer
		// animation is stopped.
		if (!getThread_flag() && isMore) {
			getMoreNews();
		} else {
			stopLoadMore();
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && mContext != null) {
				if (intent.getAction().equals(
						Macro.RedrawMessageCount)) {
					// Reloads from the database, so rows that other screens saved or deleted show
					// up here.
					RefreshData();
				} else if (intent.getAction().equals(
						Macro.ChangeGroupInfo)) {
					String groupName = intent.getStringExtra("groupName");
					// Missing extras default to 0; a row changes only when both its isGroup and
					// targetIdx match, so a person and a group with the same index are kept apart.
					long groupIdx = intent.getLongExtra("groupIdx", 0);
					int isGroup = intent.getIntExtra("isGroup", 0);
					for (int i = 0; i < arrItems.size(); i++) {
						NewsItem item = arrItems.get(i);
						if (item.isGroup==isGroup && item.targetIdx == groupIdx) {
							item.name = groupName;
						}
					}
					adapter.notifyDataSetChanged();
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
		public NewsItem getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids shift when a row is removed.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the isGroup values 0 and 1 returned by getItemViewType; any other isGroup
			// value would fall outside the two types the list recycles.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).isGroup;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;

			// Views are inflated once and then reused; the ViewHolder in the tag saves the
			// findViewById lookups on each bind.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_xiaoxi, null);
				viewHolder = new ViewHolder();

				viewHolder.ivItemIcon = (RoundedImageView) v
						.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView) v
						.findViewById(R.id.tvItemName);
				viewHolder.tvItemDesc = (TextView) v
						.findViewById(R.id.tvItemDesc);
				viewHolder.tvItemDate = (TextView) v
						.findViewById(R.id.tvItemDate);
				viewHolder.tvItemBadge = (TextView) v
						.findViewById(R.id.tvItemBadge);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			NewsItem item = getItem(position);
			if (item != null) {
				((UIBaseActivity) mContext).showImageByLoader(
						MyHttpConnection.getPortraitURL(item.targetIdx, item.isGroup, true,
								(int) getResources().getDimension(
										R.dimen.memberIconSize), (int) getResources()
										.getDimension(
												R.dimen.memberIconSize)),
						viewHolder.ivItemIcon,
						((UIBaseActivity) mContext).optionsPortrait, 0);

				viewHolder.tvItemName.setText(item.name);
				// File types 1 to 4 show a fixed label; any other value shows the text content
				// with emoticons turned into spans.
				if(item.fileType==1){
					viewHolder.tvItemDesc.setText("[图片]");	
				}else if(item.fileType==2){
					viewHolder.tvItemDesc.setText("[音频]");						
				}else if(item.fileType==3){
					viewHolder.tvItemDesc.setText("[视频]");						
				}else if(item.fileType==4){
					viewHolder.tvItemDesc.setText("[位置]");						
				}else{
					viewHolder.tvItemDesc
						.setText(SmileUtils.getSmiledText(mContext,
								item.content, viewHolder.tvItemDesc
										.getTextSize()),
								TextView.BufferType.SPANNABLE);
				}
				// msgDate is a timestamp string, turned into a Date and then into the chat-style
				// date text.
				viewHolder.tvItemDate.setText(MyUtil.getChatDateTime(MyUtil.TimeStamp2Date(item.msgDate)));

				// Shows the unread count only when it is positive: red for a person, green for a
				// group.
				if(item.msgCount>0){
					viewHolder.tvItemBadge.setVisibility(View.VISIBLE);
					viewHolder.tvItemBadge.setText(item.msgCount+"");
					if(item.isGroup==0){
						viewHolder.tvItemBadge
							.setBackgroundResource(R.drawable.circle_red); 				
					}else{
						viewHolder.tvItemBadge
								.setBackgroundResource(R.drawable.circle_green); 				
					}
				}else{
					viewHolder.tvItemBadge.setVisibility(View.GONE);
				}
			}

			return v;
		}
	}

	/**
	 * Caches one row's child views; it is stored as the row view's tag and read back when the view
	 * is reused.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		TextView tvItemDesc = null;
		TextView tvItemDate = null;
		TextView tvItemBadge = null;
	}

}
