/*
 * Shows the signed-in user's friend list from the server and lets the user either pick one friend
 * or tick several to add to a group, depending on the call_type extra. onCreate reads the mode,
 * builds the views, then getData posts the request; handler parses the reply into arrMemberItems
 * and patItem, marks friends already in the group, and initFriendArray sorts by pinyin and fills
 * arrFilteredMemberItems. The adapter, the row click listener and the keyword filter all read that
 * filtered list. FriendItem.isCheck is shared state: 0 unticked, 1 ticked, 2 already a member and
 * locked.
 */
package com.elvorio.yunlong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.FriendItem;
import com.elvorio.yunlong.items.GroupMemberItem;
import com.elvorio.yunlong.items.Macro;
import com.loopj.android.http.RequestParams;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class selectMemberActivity extends MyBaseActivity2 {


	// 通讯录列表
	IndexableListView lvList;
	IndexListAdapter adapter = null;

	// 搜索关键词
	String key = "";

	// 通讯录
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * What the list shows, rebuilt by performFilter: patItem first if it matches, then members in
	 * sorted order. Click positions and adapter positions index into this list.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	/**
	 * Only assigned in TYPE_ADD_GROUP_MEMBER mode; in the other mode it stays null, so every use
	 * sits behind a call_type check.
	 */
	ArrayList<GroupMemberItem> arrayAlreadyMember;

	EditText etKeyword;

	/**
	 * Comma-joined userIdx values of ticked items, built in onClick, e.g. "12,34".
	 */
	String selIdxs = "";


	// 推荐人
	FriendItem patItem = null;

	// 调用方式
	int call_type = TYPE_SELECT_ONE;
	/**
	 * The mode comes from the "call_type" extra; without it the activity behaves as
	 * TYPE_SELECT_ONE.
	 */
	public static int TYPE_ADD_GROUP_MEMBER = 0;
	public static int TYPE_SELECT_ONE = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_member);

		// 初始化启动参数
		call_type = getIntent().getIntExtra("call_type", TYPE_SELECT_ONE);

		// The existing members feed the title count and the locking of friends already in the
		// group; a null extra becomes an empty list, so size() and the loops never meet null.
		if( call_type == TYPE_ADD_GROUP_MEMBER ) {
			arrayAlreadyMember = getIntent().getParcelableArrayListExtra("arrayAlreadyMember");
			if( arrayAlreadyMember == null ){
				arrayAlreadyMember = new ArrayList<GroupMemberItem>();
			}
		}

		// Initialization
		initView();
		initListener();

		// 通讯录获取
		getData();

	}

	void initView(){
		// Initialization

		if( call_type == TYPE_ADD_GROUP_MEMBER ) {
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			// With 3 existing members the title reads "群成员(3)"; loOption becomes the add button
			// handled in onClick.
			tvTitle.setText("群成员(" + arrayAlreadyMember.size() + ")");
			((TextView) findViewById(R.id.tvLeft)).setText("取消");
			((TextView) findViewById(R.id.tvRight)).setText("添加");
			RelativeLayout loOption = (RelativeLayout) findViewById(R.id.loOption);
			loOption.setOnClickListener(this);
		}else if( call_type == TYPE_SELECT_ONE ){
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText("通讯录");
			RelativeLayout loOption = (RelativeLayout) findViewById(R.id.loOption);
			// Single-select mode has no confirm step; INVISIBLE hides the button but keeps its
			// space in the layout.
			loOption.setVisibility(View.INVISIBLE);
		}

		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		// 等待画面
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		// Brought to front so the progress overlay draws above the list; it starts hidden and
		// getData shows it.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		// 搜索关键词
		etKeyword = (EditText)findViewById(R.id.etKeyword);
		lvList = (IndexableListView) findViewById(R.id.lvList);

	}


	void initListener() {
		// Fast scrolling relies on the adapter's SectionIndexer methods to jump between letters.
		lvList.setFastScrollEnabled(true);

		// Click Item: toggle selection or return the selected member
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
				// Guards against a position outside the filtered list, which performFilter
				// rebuilds on each keystroke.
				if( pos < 0 || pos >= arrFilteredMemberItems.size()){
					return;
				}
				FriendItem item = arrFilteredMemberItems.get(pos);
				if( item != null ){
					if( call_type == TYPE_ADD_GROUP_MEMBER ) {
						// Locked items (2) never change; 1 - isCheck flips 0 to 1 and 1 to 0. The
						// icon is set through the ImageView that getView stored on the item, so
						// the whole list is not redrawn.
						if( item.isCheck != 2 ) {
							item.isCheck = 1 - item.isCheck;
							if( item.isCheck == 1 ) {
								item.ivCheck.setImageResource(R.drawable.icon_check2_on);
							}else{
								item.ivCheck.setImageResource(R.drawable.icon_check2_off);
							}
						}
					}else if( call_type == TYPE_SELECT_ONE ) {
						// Returns the id as a string plus the display name, and closes at once.
						Intent it = new Intent();
						it.putExtra("userIdx", item.userIdx + "");
						it.putExtra("userName", item.userName);
						setResult(RESULT_OK, it);
						finish();
					}
				}
			}
		});

		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Runs on every edit with the whole current text, so the list always matches what
				// is typed.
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



	/**
	 * 服务器_获取通讯录
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The reply carries type, state and content. State 1 is a network failure; any other
			// state is replaced by 0 if the content parses to a JSON object, or 2 if it does not.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			// Nothing is done when mContext is null, since the Toasts and MyUtil calls below need
			// it.
			if (mContext == null) {
				return;
			}
			JSONObject jsContentObj = null;

			// 解析返回内容 (state 1: 网络异常)
			if (state != 1) {
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
					state = 2;
				}
			}

			switch (type) {

				// 获取通讯录
				case MyHttpConnection.getFriendList: {
					// Clearing the flag lets getData send another request.
					setThread_flag(false);

					if (state == 1) {
						hideWaitingView();
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						hideWaitingView();
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						if (MyUtil.processErrorResult(mContext, result, message)) {
							return;
						}
						// Only result "1" loads the list; any other result shows the server's msg.
						if ((result != null) && (result.equals("1"))) {
							// Emptied first so that a second reply replaces the list and does not
							// append duplicates.
							arrMemberItems.clear();
							JSONObject jsMyItemObj;
							JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("friendList");
							if (jsMyItemArray != null) {
								for (int i = 0; i < jsMyItemArray.size(); i++) {
									jsMyItemObj = (JSONObject) jsMyItemArray.get(i);
									FriendItem item = new FriendItem();
									item.setPropertys(jsMyItemObj);
									// The pinyin key for sorting and letter headers comes from
									// title when MyUtil.isValid accepts it, otherwise from
									// userName.
									item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName );
									arrMemberItems.add(item);
								}
							}

							// 推荐人信息
							JSONObject patInfo = jsContentObj.getJSONObject("patInfo");
							if (patInfo != null) {
								patItem = new FriendItem();
								patItem.setPropertys(patInfo);
								patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName );
								// isParent marks the referrer, so getView gives it no letter
								// header and no level icon logic.
								patItem.isParent = true;
							}

							// Friends whose userIdx matches an existing member get isCheck 2;
							// onClick collects only 1, so they are never sent again.
							if( call_type == TYPE_ADD_GROUP_MEMBER ) {
								// 检查加入成员
								boolean isFound;
								for( int i = 0; i < arrMemberItems.size(); i ++ ){
									isFound = false;
									for( int j = 0; j < arrayAlreadyMember.size(); j ++ ){
										if( arrMemberItems.get(i).userIdx == arrayAlreadyMember.get(j).userIdx ){
											isFound = true;
											break;
										}
									}
									if( isFound){
										arrMemberItems.get(i).isCheck = 2;
									}
								}

								// 检查推荐人
								if( ( patItem != null) && ( patItem.userIdx != 0 ) ){
									// The referrer is checked the same way, but only when its
									// userIdx is not 0.
									isFound = false;
									for( int j = 0; j < arrayAlreadyMember.size(); j ++ ){
										if( patItem.userIdx == arrayAlreadyMember.get(j).userIdx ){
											isFound = true;
											break;
										}
									}
									if( isFound ){
										patItem.isCheck = 2;
									}
								}
							}

							// Sorting, hiding the progress view and the first full listing happen
							// here.
							initFriendArray();
						} else {
							hideWaitingView();
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}

				}
				break;

			}
		}
	};


	/**
	 * Get FriendList
	 */
	private void getData() {
		// The flag blocks a second request while one is pending; the handler clears it.
		if (!getThread_flag()) { // 有需要时，发出请求
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
			con.post(mContext, MyHttpConnection.getFriendList, params, handler);
			showWaitingView();
		}
	}

	void initFriendArray() {
		// FOR ListView
		adapter = new IndexListAdapter(this);
		lvList.setAdapter(adapter);

		// Sort By Pinyin
		sortArrayByPinyin(arrMemberItems);

		hideWaitingView();
		// An empty key lists every friend.
		performFilter("");
	}

	/**
	 * Characters above 128 are replaced by the first pinyin reading from pinyin4j, in lowercase
	 * and without tone marks; characters with no reading add nothing; all other characters are
	 * copied. For example "Tom" gives "TOM".
	 */
	String cn2Spell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] readings = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (readings != null && readings.length > 0) {
						pybf.append(readings[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		// Uppercasing makes the first letter line up with the A–Z entries in mSections. A name
		// with nothing left goes under "#", as getView reads the first character.
		return pybf.length() > 0 ? pybf.toString().toUpperCase() : "#";
	}


	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Index 0, "#", stands for names starting with a digit in getPositionForSection; indices 1
		 * to 26 are the letters.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		private Context mContext;

		public IndexListAdapter(Context context) {
			mContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// For a position past the filtered list, convertView is returned unchanged.
			if (position < arrFilteredMemberItems.size()) {

				View v = convertView;
				ViewHolder viewHolder;

				// First creation
				if (v == null) {

					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_contacts, null);
					viewHolder = new ViewHolder();

					viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
					viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
					viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
					viewHolder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
					viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
					viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
					viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);

					// The holder is kept as the tag, so recycled rows skip the findViewById calls.
					v.setTag(viewHolder);

				} else {

					viewHolder = (ViewHolder) v.getTag();

				}

				FriendItem item = arrFilteredMemberItems.get(position);

				if( item != null ) {

					if( call_type == TYPE_ADD_GROUP_MEMBER ){
						viewHolder.ivSelected.setVisibility(View.VISIBLE);
						if( item.isCheck == 1 ) {
							viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
						}else if( item.isCheck == 2 ) {
							viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_disable);
						}else{
							viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
						}
						// Lets the click listener update this row's icon directly; with recycled
						// rows it points to whichever row last showed this item.
						item.ivCheck = viewHolder.ivSelected;
					}else if( call_type == TYPE_SELECT_ONE ){
						viewHolder.ivSelected.setVisibility(View.GONE);
					}

					// Name
					viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName );

					// 推荐人
					if( MyUtil.isValid(item.patName)) {
						viewHolder.tvParent.setVisibility(View.GONE);
						viewHolder.tvParent.setText("（推荐人：" + item.patName + "）");
					}else{
						viewHolder.tvParent.setVisibility(View.GONE);
					}

					if (item.isParent) {
						// Show
						viewHolder.loAlpha.setVisibility(View.GONE);

						// Portrait and Level Icon Set
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);
						viewHolder.ivLevel.setVisibility(View.GONE);
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);

					} else {
						// Portrait Set
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);

						// Level Icon Set
						viewHolder.ivLevel.setVisibility(View.GONE);

						// A letter header appears on the first row, after the referrer, or when
						// the first letter differs from the previous row's. With "LI" above "MA"
						// the header reads "M". This works because performFilter keeps the sorted
						// order.
						if (position == 0) // 最前
						{
							// Show
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));

						} else {

							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							if (prevItem.isParent) {

								// Show
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));

							} else {
								String preName = prevItem.userEnName;
								String curName = item.userEnName;

								if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
									// Show
									viewHolder.loAlpha.setVisibility(View.VISIBLE);
									viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));

								} else {
									viewHolder.loAlpha.setVisibility(View.GONE);
								}
							}
						}

						// Level Icon
						if (patItem != null && patItem.userIdx == item.userIdx) {
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
						} else {
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
						}
					}
				}


				convertView = v;
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void free() {
			// removeAll with itself empties the shared filtered list that the list and click
			// listener read.
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
		}

		@Override
		public int getPositionForSection(int section) {
			int count = getCount();
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					String name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// One single-character string per entry of mSections, 27 in all.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;

	}

	/**
	 * Filter Friends
	 *
	 */
	void performFilter(CharSequence s) {

		// The filtered list is rebuilt from scratch each time, so no row is ever listed twice.
		arrFilteredMemberItems.clear();

		// Trimmed, so a key of spaces only counts as empty and shows everyone.
		key = s.toString().trim();

		// 推荐人检查
		if (patItem != null) {
			// A case-sensitive substring match on title or userName; the referrer goes first so it
			// stays at the top.
			if( key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key) ) {
				arrFilteredMemberItems.add(patItem);
			}
		}

		for( int i = 0; i < arrMemberItems.size(); i ++ ) {
			if( key.length() == 0 || arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key) ) {
				arrFilteredMemberItems.add(arrMemberItems.get(i));
			}
		}

		// The adapter only exists once the list has been loaded
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sort By Pinyin
	 *
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {

		Comparator<FriendItem> myComparator = new Comparator<FriendItem>()
		{
			// Compares with the default locale's Collator on the uppercased pinyin keys.
			private final Collator collator = Collator.getInstance();
			@Override
			public int compare(FriendItem object1, FriendItem object2) {
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};

		Collections.sort(arrItems, myComparator);

	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;

			case R.id.loOption: {
				// Reset on each press so earlier presses leave nothing behind.
				selIdxs = "";

				// A ticked referrer with a nonzero id comes first; with referrer 5 and members 12
				// and 34 ticked the result is "5,12,34".
				if (patItem != null && patItem.userIdx != 0) {
					if (patItem.isCheck == 1) {
						selIdxs = patItem.userIdx + "";
					}
				}

				// Walks the full list, not the filtered one, so ticked friends hidden by the
				// current keyword are still included.
				for (int i = 0; i < arrMemberItems.size(); i++) {
					if (arrMemberItems.get(i).isCheck == 1) {
						if (selIdxs.equals("")) {
							selIdxs = arrMemberItems.get(i).userIdx + "";
						} else {
							selIdxs = selIdxs + "," + arrMemberItems.get(i).userIdx;
						}
					}
				}

				// With nothing ticked, the activity shows a prompt and stays open.
				if (MyUtil.isEmpty(selIdxs)) {
					Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
				}else{
					Intent it = new Intent();
					it.putExtra("selIdxs", selIdxs);
					setResult(RESULT_OK, it);
					finish();
				}
			}
			break;

		}
	}

}
