/*
 * Searches locally stored conversation entries by keyword and shows them in a pull-to-refresh list
 * with swipe menus. Each change to the keyword box stores the text and rebuilds arrItems from
 * DBUtil.readNewsList. Load-more appends the next page, using the last entry's msgDate as the
 * cursor. Swiping a row offers delete, and for group rows also a save-to-contacts request whose
 * server reply is handled in handler. The inherited thread flag gates menu actions, refresh and
 * load-more while work is pending, and a RedrawMessageCount broadcast, which this screen also
 * sends after each delete, triggers a full reload.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import org.selrivo.widget.CustEditTextWithDelete;

public class xiaoxiSearchActivity extends MyBaseActivity implements
		PullToRefreshSwipeMenuListView.IXListViewListener {
	CustEditTextWithDelete etKeyword;

	/**
	 * True only when the last database read returned at least Macro.PAGE_SIZE entries; onLoadMore
	 * fetches nothing while it is false.
	 */
	boolean isMore = false;
	PullToRefreshSwipeMenuListView lvList;
	/**
	 * Backing list shared by the adapter and the click, menu and paging code; swipe-menu positions
	 * index it directly, while item-click positions are shifted by one.
	 */
	public ArrayList<NewsItem> arrItems = new ArrayList<NewsItem>();
	MyListAdapter adapter = null;

	MyBroadcastReceiver redrawReceiver;
	/**
	 * An empty keyword means no query, so RefreshData leaves the list empty.
	 */
	String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_xiaoxi_search);
		initView();
		initListViewListener();
		initEditTextListener();
		initReciever();
		// The keyword is still empty here, so this only clears the list, sets isMore to false and
		// settles the refresh and load-more indicators.
		RefreshData();

		mHandler.postDelayed(new Runnable() {
			public void run() {
				etKeyword.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);

	}

	void initView() {

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(this);

		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);

	}

	void initReciever() {

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Macro.RedrawMessageCount);
		redrawReceiver = new MyBroadcastReceiver();
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(redrawReceiver, myIntentFilter);

	}

	void initListViewListener() {

		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The view type is the row's isGroup value from getItemViewType, so type 0 rows
				// get a single delete item and type 1 rows get save followed by delete.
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
			public void onMenuItemClick(final int position, SwipeMenu menu,
					int index) {

				// Index is the tapped item's place within the row's own menu: index 0 is delete on
				// a type 0 row but save on a type 1 row, hence the isGroup checks before acting.
				switch (index) {
				case 0:
					// A stale position or a pending request makes the tap do nothing.
					if (position < 0 || position >= arrItems.size()
							|| getThread_flag())
						break;
					NewsItem item = arrItems.get(position);
					if (item.isGroup == 0) {
						// Removes the database row, then the in-memory entry, then broadcasts so
						// count displays redraw; this activity's own receiver answers by rereading
						// the list.
						DBUtil.delNews(mContext, item);

						arrItems.remove(item);
						adapter.notifyDataSetChanged();

						Intent it = new Intent(
								Macro.RedrawMessageCount);
						mContext.sendBroadcast(it);
					} else {

						// Blocks menu actions, refresh and load-more until the handler clears the
						// flag on the addGroupToContact reply.
						setThread_flag(true);

						// Posts the user token, the install id from secure preferences and the
						// row's targetIdx as groupIdx; the reply arrives in handler under type
						// addGroupToContact.
						MyHttpConnection con = new MyHttpConnection();
						RequestParams params = new RequestParams();
						params.put("userToken",
								myglobal.user.getUserToken());
						params.put("installId", MyUtil.readSecurePrefer(mContext,
								Macro.KEY_WSY_GETUI_CID));
						params.put("groupIdx",
								item.targetIdx + "");
						con.post(mContext, MyHttpConnection.addGroupToContact, params, handler);
						showWaitingView();
					}

					break;
				case 1:
					if (position < 0 || position >= arrItems.size()
							|| getThread_flag())
						break;
					item = arrItems.get(position);
					if (item.isGroup == 1) {
						DBUtil.delNews(mContext, item);

						arrItems.remove(item);
						adapter.notifyDataSetChanged();

						Intent it = new Intent(
								Macro.RedrawMessageCount);
						mContext.sendBroadcast(it);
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

				return false;
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// Positions reported here run one above arrItems indices, so the first entry
				// arrives as 1 and maps to index 0; anything outside the list, such as 0, is
				// ignored.
				pos--;
				if (pos < 0 || pos >= arrItems.size())
					return;

				NewsItem item = arrItems.get(pos);
				gotoChatting(item);

			}
		});

		adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);

		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(true);
		lvList.setXListViewListener(this);

	}

	/**
	 * One 95dp delete action for type 0 rows.
	 */
	private void createMenu1(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95.0F));
		deleteItem.setTitle("删除");
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	/**
	 * Save comes before delete; onMenuItemClick relies on this order, with index 0 as save and
	 * index 1 as delete.
	 */
	private void createMenu2(SwipeMenu menu) {
		SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
		openItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
		openItem.setWidth(MyUtil.convertDipToPixels(mContext, 95.0F));
		openItem.setTitle("保存到通讯录");
		openItem.setTitleSize(15);
		openItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(openItem);
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95.0F));
		deleteItem.setTitle("删除");
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	void initEditTextListener() {
		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit reruns the query at once, so the list always matches the box.
				performFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	void performFilter(CharSequence s) {
		keyword = s.toString();
		RefreshData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			keyword = "";
			// Clears the query and the shown rows, then hides the keyboard before closing the
			// screen.
			arrItems.clear();
			adapter.notifyDataSetChanged();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			finish();
			break;
		}
	}

	/**
	 * Rebuilds the list from scratch: reads the first page (no date cursor) for the current
	 * keyword, then sets isMore from its size; a full page allows load-more, a shorter one ends
	 * paging.
	 */
	void RefreshData() {
		arrItems.clear();

		if (!MyUtil.isEmpty(keyword)) {
			ArrayList<NewsItem> array = DBUtil.readNewsList(mContext,
					myglobal.user.getUserIdx(), null, keyword);
			arrItems.addAll(array);

			if (array.size() < Macro.PAGE_SIZE) {
				isMore = false;
			} else {
				isMore = true;
			}
		} else {
			isMore = false;
		}
		// Resets the busy flag and both list indicators before redrawing.
		setThread_flag(false);

		setRefreshTime();
		stopRefresh();
		stopLoadMore();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends the next page, using the msgDate of the last shown entry as the cursor, or an empty
	 * string when the list is empty; the busy flag is held for the duration of the read.
	 */
	void getMoreNews() {

		setThread_flag(true);

		String lastDate = "";
		if (arrItems.size() > 0) {
			NewsItem gItem = arrItems.get(arrItems.size() - 1);
			lastDate = gItem.msgDate;
		}

		ArrayList<NewsItem> array = DBUtil.readNewsList(mContext,
				myglobal.user.getUserIdx(), lastDate, keyword);
		// An empty page ends paging without touching the adapter.
		if (array.size() > 0) {

			arrItems.addAll(array);
			if (array.size() < Macro.PAGE_SIZE) {
				isMore = false;
			} else {
				isMore = true;
			}
			adapter.notifyDataSetChanged();
		} else {
			isMore = false;
		}

		stopLoadMore();
		setThread_flag(false);
	}

	@Override
	public void onRefresh() {

		// A refresh that arrives while busy only stops the spinner.
		if (!getThread_flag()) {
			RefreshData();
		} else {
			stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {

		// Load-more runs only when idle and a full page was last returned; otherwise the footer is
		// just stopped.
		if (!getThread_flag() && isMore) {
			getMoreNews();
		} else {
			stopLoadMore();
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Ignores null intents or actions, and does nothing once mContext is null.
			if (intent == null || intent.getAction() == null || mContext == null)
				return;

			if (intent.getAction().equals(Macro.RedrawMessageCount)) {
				RefreshData();
			}
		}
	}

	/**
	 * Caches row subviews in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		TextView tvItemDesc = null;
		TextView tvItemDate = null;
		TextView tvItemBadge = null;
	}

	public class MyListAdapter extends BaseAdapter {

		Context mContext;

		public MyListAdapter(Context context) {
			super();
			this.mContext = context;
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
			return position;
		}

		/**
		 * Two row types, matching the two swipe-menu layouts; the type is the entry's isGroup
		 * value, so both recycling and the swipe menu depend on it.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			return arrItems.get(position).isGroup;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;

			View v = convertView;
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_xiaoxi, null);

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
			NewsItem item = arrItems.get(position);
			if (item != null) {

				// The portrait URL is built from targetIdx and isGroup, with width and height both
				// taken from memberIconSize in pixels.
				showImageByLoader(
						MyHttpConnection.getPortraitURL(item.targetIdx,
								item.isGroup, true,
								(int) (getResources()
										.getDimension(R.dimen.memberIconSize)),
								(int) (getResources()
										.getDimension(R.dimen.memberIconSize))),
						viewHolder.ivItemIcon, optionsPortrait, 0);
				viewHolder.tvItemName.setText(item.name);
				// File types 1 to 4 show a fixed label (image, audio, video, location); any other
				// value renders the message text with smiley spans.
				if (item.fileType == 1) {
					viewHolder.tvItemDesc.setText("[图片]");
				} else if (item.fileType == 2) {
					viewHolder.tvItemDesc.setText("[音频]");
				} else if (item.fileType == 3) {
					viewHolder.tvItemDesc.setText("[视频]");
				} else if (item.fileType == 4) {
					viewHolder.tvItemDesc.setText("[位置]");
				} else {
					viewHolder.tvItemDesc.setText(
							SmileUtils
							.getSmiledText(mContext, item.content,
									viewHolder.tvItemDesc.getTextSize()),
									TextView.BufferType.SPANNABLE);
				}

				// msgDate is a timestamp converted to a Date for display; the same field serves as
				// the paging cursor in getMoreNews.
				viewHolder.tvItemDate.setText(MyUtil.getChatDateTime(MyUtil
						.TimeStamp2Date(item.msgDate)));

				// The badge shows the count only when it is positive, red for single chats and
				// green for groups.
				if (item.msgCount > 0) {
					viewHolder.tvItemBadge.setVisibility(View.VISIBLE);
					viewHolder.tvItemBadge.setText(item.msgCount + "");

					if (item.isGroup == 0) {
						viewHolder.tvItemBadge
						.setBackgroundResource(R.drawable.circle_red);
					} else {
						viewHolder.tvItemBadge
						.setBackgroundResource(R.drawable.circle_green);
					}
				} else {
					viewHolder.tvItemBadge.setVisibility(View.GONE);
				}

			}

			return v;

		}

	}

	void gotoChatting(NewsItem item) {
		Intent it = new Intent(mContext, chattingActivity.class);
		// The whole entry travels as the "sel_item" extra, so NewsItem must be serializable or
		// parcelable for putExtra to accept it.
		it.putExtra("sel_item", item);
		startActivity(it);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(redrawReceiver);
		super.onDestroy();
	}

	void setRefreshTime() {
		// Saves the current time as "MM-dd HH:mm:ss"; stopRefresh reads it back and passes it to
		// the list.
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
		RefreshTime.setRefreshTime(getApplicationContext(), df.format(new Date()));
	}

	private void stopRefresh() {
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	private void stopLoadMore() {
		lvList.stopLoadMore();
	}

	/**
	 * Used only to post the delayed focus and soft-keyboard request from onCreate.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Receives MyHttpConnection replies, whose bundle carries the request type, a state code and
	 * the response body.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			if (mContext == null)
				return;

			JSONObject jsContentObj = null;

			// State 1 is kept as a network failure; any other state is recomputed as 0 when the
			// body parses to a JSON object and 2 otherwise, including when parsing throws, so a
			// body such as "abc" ends as 2.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e) {
				}
			}

			switch (type) {
			case MyHttpConnection.addGroupToContact:
				// Clears the busy flag set by the save action and removes the waiting view before
				// any message is shown.
				setThread_flag(false);
				hideWaitingView();

				if (state == 1)
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT)
					.show();
				else if (state == 2)
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT)
					.show();
				else if (state == 0) {

					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");

					// When processErrorResult reports the result as handled, nothing more is
					// shown; a result of "1" shows the success toast, and anything else shows the
					// server's msg text.
					if (MyUtil.processErrorResult(mContext, result, message)) {

					} else if (result != null && result.equals("1")) {
						Toast.makeText(mContext, "保存成功！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

}
