/*
 * Shows the user's friends in a letter-indexed list sorted by pinyin, lets them tick members, and
 * creates a group chat from the ticked ones. onCreate posts getFriendList. The handler parses the
 * reply into arrMemberItems plus an optional patItem, then initFriendArray sorts and fills the
 * filtered list that the adapter draws. Typing in the search box rebuilds arrFilteredMemberItems,
 * which the adapter reads directly, so both lists are state shared with the inner classes. Confirm
 * gathers the ticked user indexes, asks for a group name, and posts makeGroup. On success it
 * stores a local news entry, broadcasts a count refresh and opens the chat screen.
 */
package com.elvorio.yunlong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.NewsItem;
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
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

/**
 * Screen for picking friends and creating a group chat. getFriendList loads the friend list and
 * makeGroup creates the group. The thread flag allows only one request at a time.
 */
public class createGroupActivity extends MyBaseActivity2 {
	EditText etKeyword;
	IndexableListView lvList;
	IndexListAdapter adapter = null;
	String key = "";
	/**
	 * Full friend list from the server, sorted in place by its pinyin key. Tick state lives on
	 * these items, so ticks survive refiltering.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * Rows currently shown: patItem first when it matches, then matching friends in sorted order.
	 * Adapter positions and click positions both index this list.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	/**
	 * Extra entry parsed from patInfo and marked isParent. It is kept out of arrMemberItems and
	 * out of sorting, so when present and matching it always heads the filtered list.
	 */
	FriendItem patItem = null;
	/**
	 * Trimmed name from the dialog, kept so the makeGroup success branch can name the new news
	 * item.
	 */
	String groupName;
	/**
	 * Comma-separated user indexes of the ticked entries, for example "12,40,57", rebuilt on each
	 * confirm press.
	 */
	String selIdxs = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		initView();
		// Must follow initView, which looks up the lvList and etKeyword that these listeners
		// attach to.
		initListener();
		getData();
	}
	
	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("创建群聊");
		((TextView) findViewById(R.id.tvLeft)).setText("取消");
		((TextView) findViewById(R.id.tvRight)).setText("确认");
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// Brought to front so the overlay covers the list while shown; it stays hidden until a
		// request starts.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		etKeyword = (EditText) findViewById(R.id.etKeyword);
		lvList = (IndexableListView) findViewById(R.id.lvList);
	}
	
	void initListener() {
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// pos indexes arrFilteredMemberItems, the list the adapter draws.
				if (pos >= 0 && pos < arrFilteredMemberItems.size()) {
					FriendItem item = arrFilteredMemberItems.get(pos);
					if (item != null) {
						// isCheck flips between 0 and 1. The icon is updated in place through
						// ivCheck, the row view getView last bound to this item, instead of
						// redrawing the list.
						item.isCheck = 1 - item.isCheck;
						if (item.isCheck == 1)
							item.ivCheck.setImageResource(R.drawable.icon_check2_on);
						else
							item.ivCheck.setImageResource(R.drawable.icon_check2_off);
					}
				}
			}
		});
		
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on every edit, so the shown list is rebuilt per keystroke.
				performFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * 处理成员列表和创建群的请求结果
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");	//0: exist data, 1: network error, 2: data content error
			String response = msg.getData().getString("content");
			if(mContext == null)
				return;
			
			JSONObject jsContentObj = null;
			// State 1 passes through unchanged. Any other state is re-derived: 2 by default, 0
			// only if the content parses to a non-null JSON object. So an unparsable or null body
			// ends in the content-error toast.
			if(state == 1)
				;
			else {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj != null)
						state = 0;
				}
				catch(Exception e){}
			}
			
			switch(type) {
			case MyHttpConnection.getFriendList:
				// Cleared before any branch, so a failed load does not block later requests.
				setThread_flag(false);
				if(state == 1) {
					hideWaitingView();
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if(state == 2) {
					hideWaitingView();
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if(state == 0) {
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					// When processErrorResult returns true, this handler does nothing further with
					// the reply.
					if(MyUtil.processErrorResult(mContext, result, message))
						;
					else {
						if(result != null && result.equals("1")) {
							// Cleared so that a repeated load replaces the list instead of
							// appending to it.
							arrMemberItems.clear();
							JSONArray jsMyItemArray = (JSONArray) jsContentObj.get("friendList");
							if(jsMyItemArray != null) {
								for(int i = 0; i < jsMyItemArray.size(); i++) {
									JSONObject jsMyItemObj =  (JSONObject) jsMyItemArray.get(i);
									FriendItem item = new FriendItem();
									item.setPropertys(jsMyItemObj);
									// userEnName is the sort and index key. It is built from title
									// when that is valid, otherwise from userName.
									item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);
									arrMemberItems.add(item);
								}
							}
							JSONObject patInfo = jsContentObj.getJSONObject("patInfo");
							if (patInfo != null) {
								patItem = new FriendItem();
								patItem.setPropertys(patInfo);
								patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName);
								// isParent makes getView drop the letter header for this row, and
								// it forces a header on the row after it.
								patItem.isParent = true;
							}
							// initFriendArray hides the waiting view on this path; the error
							// branches hide it themselves.
							initFriendArray();
						}
						else {
							hideWaitingView();
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case MyHttpConnection.makeGroup:
				// Cleared before the result is inspected, so any outcome allows another confirm.
				setThread_flag(false);
				hideWaitingView();
				if(state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}
				else if(state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}
				else if(state == 0) {
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					if(MyUtil.processErrorResult(mContext, result, message))
						;
					else {
						if(result != null && result.equals("1")) {
							long groupIdx = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));
							
							// The new group is saved locally as a news item before the chat opens:
							// isGroup 1, targetIdx set to the group index from the server, and the
							// current timestamp.
							NewsItem newsItem = new NewsItem();
							newsItem.isGroup = 1;
							newsItem.userIdx = myglobal.user.getUserIdx();
							newsItem.targetIdx = groupIdx;
							newsItem.fileType = 0;
							newsItem.name = groupName;
							newsItem.content = "创建聊天";
							newsItem.extra = "";
							newsItem.msgDate = MyUtil.getNowTimestamp() + "";
							DBUtil.addNews(mContext, newsItem, 0);
							// Broadcast so that screens showing message counts redraw.
							Intent it = new Intent(Macro.RedrawMessageCount);
							mContext.sendBroadcast(it);
							
							Intent it1 = new Intent(mContext, chattingActivity.class);
							it1.putExtra("sel_item", newsItem);
							startActivity(it1);
							// Finishing means that going back from the chat does not return to
							// this picker.
							finish();
						}
						else {
							hideWaitingView();
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
		
	private void getData() {
		// Ignored while a request is running. The handler clears the flag for getFriendList.
		if(getThread_flag())
			return;
		setThread_flag(true);

		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();

		//common parameters
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));

		// The reply reaches the handler with type getFriendList.
		con.post(mContext, MyHttpConnection.getFriendList, params, handler);
        showWaitingView();
	}

	void initFriendArray() {
		// The adapter is attached before sorting. arrMemberItems is then sorted, so
		// performFilter("") copies every entry in sorted order and notifies the adapter.
		adapter = new IndexListAdapter(this);
        lvList.setAdapter(adapter);
        sortArrayByPinyin(arrMemberItems);
        hideWaitingView();
        performFilter("");
	}
	
	/**
	 * 将字符串中的中文转化为拼音,其他字符不变,大写输出
	 * @param chinese
	 * @return
	 */
	String cn2Spell(String chinese){
		// Characters above 128 are replaced by their first toneless pinyin reading, and characters
		// with no reading are dropped. Everything else is kept, and the whole result is
		// upper-cased. For example "李a1" gives "LIA1". A name with nothing left gives "#", the
		// key getView and the index need a first character of. A null input throws at toCharArray.
		StringBuffer sb = new StringBuffer(); 
        char[] arr=chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i=0;i<arr.length;i++){
            if(arr[i] > 128){
                try {
                	String[] readings = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
                	if(readings != null && readings.length > 0)
                		sb.append(readings[0]);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                	e.printStackTrace();
                }
            }
            else{
                sb.append(arr[i]);
            }
        }
        String pybf = sb.toString().toUpperCase();
        return pybf.length() > 0 ? pybf : "#";
	}

	/**
	 * 过滤搜索结果
	 * @param s
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
		// An empty key matches every entry. Matching is a case-sensitive contains on the raw title
		// and userName, not on the pinyin key, so the key "LI" does not match a name written in
		// Chinese characters.
		key = s.toString().trim();
		if (patItem != null) {
			if (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key)) {
				arrFilteredMemberItems.add(patItem);
			}
		}
		for(int i = 0; i < arrMemberItems.size(); i++) {
    		if(key.length() == 0 || arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key)) 
        		arrFilteredMemberItems.add(arrMemberItems.get(i));
    	}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 拼音排序
	 * @param arrItems
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			// Collator for the default locale compares the upper-case pinyin keys, so the order is
			// alphabetical by pinyin.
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
		case R.id.btnBack:	//取消
			finish();
			break;
		case R.id.loOption:	//确认
			selIdxs = "";
			// patItem counts only when it is ticked and its userIdx is nonzero, and it is placed
			// first in the list.
			if (patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1)
				selIdxs = patItem.userIdx + "";
			// Scans arrMemberItems, not the filtered list, so ticked friends hidden by the current
			// search are still included.
			for (int i = 0; i < arrMemberItems.size(); i++) {
				if (arrMemberItems.get(i).isCheck == 1) {
					if (selIdxs.equals(""))
						selIdxs = arrMemberItems.get(i).userIdx + "";
					else
						selIdxs = selIdxs + "," + arrMemberItems.get(i).userIdx;
				}
			}
			if (MyUtil.isEmpty(selIdxs)) {
				Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Returns without a message while a request is in flight, after the empty-selection
			// check has passed.
			if (getThread_flag())
				return;
			LayoutInflater li = LayoutInflater.from(mContext);
			View promptsView = li.inflate(R.layout.prompt, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle("创建群");
			alertDialogBuilder.setView(promptsView);
			TextView tvTitle = (TextView) promptsView.findViewById(R.id.tvTitle);
			tvTitle.setText("请输入群名称");
			final EditText userInput = (EditText) promptsView.findViewById(R.id.etValue);
			userInput.setText("");
			alertDialogBuilder
				.setCancelable(false)
				.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							MyUtil.setDialogCloseState(dialog, true);
							dialog.cancel();
						}
					})
				.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							// A blank name shows a toast and sets the dialog's close state to
							// false, so nothing is posted.
							if (userInput.getText().toString().trim().length() < 1) {
								Toast.makeText(mContext, "请输入群名称！", Toast.LENGTH_SHORT).show();
								MyUtil.setDialogCloseState(dialog, false);
							} else {
								// Set before posting. The handler's makeGroup case clears it.
								setThread_flag(true);
								// Trimmed before sending, so "  Team  " is sent as "Team"; the
								// same value names the local news item.
								groupName = userInput.getText().toString().trim();
								MyHttpConnection con = new MyHttpConnection();
					    		RequestParams params = new RequestParams();
					    		
					    		//common parameters
					    		params.put("userToken", myglobal.user.getUserToken());
					    		params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
					    		params.put("groupName", groupName);
					    		// selIdxs holds the selection as built when confirm was pressed,
					    		// not when this button is pressed.
					    		params.put("idxList", selIdxs);

					    		con.post(mContext, MyHttpConnection.makeGroup, params, handler);
								showWaitingView();
								MyUtil.setDialogCloseState(dialog, true);
								dialog.cancel();
							}
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			break;
		}
	}
	
	/**
	 * Stored as the row view's tag, so recycled rows reuse their looked-up children instead of
	 * searching again.
	 */
	public class ViewHolder{
		RoundedImageView ivItemIcon;
		LinearLayout loAlpha;
		TextView tvAlpha;
		ImageView ivSelected;
		TextView tvName;
		ImageView ivLevel;
		TextView tvParent;

		public ViewHolder(){
			ivItemIcon = null;
			loAlpha = null;
			tvAlpha = null;
			ivSelected = null;
			tvName = null;
			ivLevel = null;
			tvParent = null;
		}
	}
	
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		private Context mContext;
		/**
		 * Section labels: index 0 is "#", for keys that start with a digit, and indexes 1 to 26
		 * are the letters A to Z.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public IndexListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the filtered list returns convertView unchanged.
			if (position < arrFilteredMemberItems.size()) {
				View view = convertView;
				ViewHolder holder = null;
				if (view == null) {
					LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.list_item_contacts, null);
					holder = new ViewHolder();
					holder.ivItemIcon = (RoundedImageView)view.findViewById(R.id.ivItemIcon);
					holder.loAlpha = (LinearLayout)view.findViewById(R.id.loAlpha);
					holder.tvAlpha = (TextView)view.findViewById(R.id.tvAlpha);
					holder.ivSelected = (ImageView)view.findViewById(R.id.ivSelected);
					holder.tvName = (TextView)view.findViewById(R.id.tvName);
					holder.ivLevel = (ImageView)view.findViewById(R.id.ivLevel);
					holder.tvParent = (TextView)view.findViewById(R.id.tvParent);
					view.setTag(holder);
				}
				else {
					holder = (createGroupActivity.ViewHolder)view.getTag();
				}
				FriendItem item = arrFilteredMemberItems.get(position);
				if (item != null) {
					if (item.isCheck == 1)
						holder.ivSelected.setImageResource(R.drawable.icon_check2_on);
					else
						holder.ivSelected.setImageResource(R.drawable.icon_check2_off);
					// Records the row's check icon on the item so onItemClick can update it. Rows
					// are recycled, so ivCheck points at the view the item was last bound to.
					item.ivCheck = holder.ivSelected;
					holder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);
					if (MyUtil.isValid(item.patName)) {
						holder.tvParent.setVisibility(View.GONE);
						holder.tvParent.setText("（推荐人：" + item.patName + "）");
					}
					else
						holder.tvParent.setVisibility(View.GONE);
					if (item.isParent) {
						holder.loAlpha.setVisibility(View.GONE);
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize)), holder.ivItemIcon, optionsPortrait, 0);
						holder.ivLevel.setVisibility(View.GONE);
						holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					}
					else {
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize)), holder.ivItemIcon, optionsPortrait, 0);
						holder.ivLevel.setVisibility(View.GONE);
						// A letter header shows on the first row, on the row after patItem, and
						// wherever the first letter differs from the previous row. For example,
						// keys "LI", "LIU", "MA" get headers on LI and MA only.
						if (position == 0) {
							holder.loAlpha.setVisibility(View.VISIBLE);
							holder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						}
						else {
							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							if (prevItem.isParent) {
								holder.loAlpha.setVisibility(View.VISIBLE);
								holder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							}
							else {
								String preName = prevItem.userEnName;
								String curName = item.userEnName;
								if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
									holder.loAlpha.setVisibility(View.VISIBLE);
									holder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
								}
								else
									holder.loAlpha.setVisibility(View.GONE);
							}
						}
						// The row whose userIdx equals patItem's gets the grade_0 icon; every
						// other row gets grade_1.
						if (patItem != null) {
							if (patItem.userIdx == item.userIdx)
								holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
							else
								holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
						}
						else
							holder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					}
				}
				convertView = view;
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
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			this.mContext = null;
		}

		/**
		 * Walks back from the touched section towards section 0 and returns the first row whose
		 * key starts with that section's letter. Section 0 instead looks for keys starting with
		 * the digits 0 to 9. For example, touching "C" when there are no C keys but some B keys
		 * returns the first B row. If nothing matches at all, it returns 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			int length = getCount();
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < length; j++) {
					String name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k))) {
								return j;
							}
						}
					}
					else if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i)))) {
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
			// One single-character string per label in mSections, 27 in all.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}
}
