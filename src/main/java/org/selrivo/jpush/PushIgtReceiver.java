/*
 * Receives push broadcasts from the igexin PushManager SDK. It stores the client id, or turns a
 * JSON payload into chat, group, platform or account actions. Payload types that carry only a
 * message index start an HTTP fetch through MyHttpConnection, with the shared handler as the
 * callback. The handler then stores the full message, broadcasts app-wide refresh intents and
 * posts a notification through createNotification. Types that carry all their data act at once:
 * they log the user out, clear a group or add a news row. onReceive must run first, because it
 * sets mContext, myglobal and notificationManager, which every later step reads.
 */
package org.selrivo.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.R;
import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.MessageItem;
import com.elvorio.yunlong.items.NewsItem;
import com.elvorio.yunlong.items.PlatformMsgItem;
import com.elvorio.yunlong.items.PlatformNewsItem;
import com.elvorio.yunlong.notifyActionActivity;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Random;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;
import org.selrivo.db.DBUtil;
import org.selrivo.util.SoundUtil;

public class PushIgtReceiver extends BroadcastReceiver {
	/**
	 * Set anew on every onReceive, and read afterwards by processMsg, the handler and the
	 * notification helpers.
	 */
	Context mContext;
	MyGlobal myglobal = null;
	private NotificationManager notificationManager;
	/**
	 * Base ids for posted notifications; displayNotificationMessage adds a random offset to
	 * whichever base matches the type it was given.
	 */
	public static final int BackgroundNotificationID = 19851;
	public static final int ForegroundNotificationID = 19852;
	public static final int BlankNotificationID = 19853;
	SoundUtil soundUtil;
	/**
	 * Values of the payload's "type" field, compared in processMsg after parsing with
	 * MyUtil.getIntFromString.
	 */
	public static final int MSG_CHAT_FRIEND = 100;
	public static final int MSG_CHAT_GROUP = 101;
	public static final int MSG_CHAT_PLATFORM = 102;
	public static final int MSG_FORCE_LOGOUT = 103;
	public static final int MSG_GROUP_OUT = 104;
	public static final int MSG_GROUP_IN = 105;
	public static final int MSG_FORCE_DISSOLVE = 106;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		myglobal = (MyGlobal)mContext.getApplicationContext();
		// Taken from the application context so the manager stays usable when handler replies
		// arrive after this onReceive call has returned.
		notificationManager = (NotificationManager)mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = intent.getExtras();
		// A missing "action" extra reads as 0 and matches neither case, so the broadcast is
		// ignored.
		int action = bundle.getInt("action");
        switch (action) {
		case 10001: //透传消息
			// If no user phone is loaded, the user is reloaded from storage and
			// MyGlobal.isCrashedDating is raised before the token check below.
			if(myglobal.user == null || myglobal.user.getUserPhone() == null || myglobal.user.getUserPhone().length() < 1){
				MyUtil.loadUserInfo(mContext);
				myglobal.isCrashedDating = true;
			}
			// Without a user token none of the HTTP requests in processMsg can be authenticated,
			// so the payload is dropped without sending the feedback receipt.
			if(myglobal.user.getUserToken() == null || myglobal.user.getUserToken().length() < 1){
				break;
			}
			// Opens the shared database lazily, because the DBUtil calls made by processMsg and
			// the handler rely on it.
			if(myglobal.dbAdp == null){
				myglobal.dbAdp = new DBAdapter(mContext);
				myglobal.dbAdp.open();
			}
			
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			// Sends the receipt for this task and message id before the payload is parsed; the
			// outcome is only printed.
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
            System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
            if (payload != null) {
            	soundUtil = new SoundUtil(mContext);
            	// Decodes the bytes with the platform default charset before they are handed to
            	// processMsg as JSON text.
            	String data = new String(payload);
                Log.w("getui", "msg:" + data);
                processMsg(data);
            }
            break;
		case 10002: //获取clientid
			String cid = bundle.getString("clientid");
			// Stores the id so that every later request can send it as the "installId" parameter.
			MyUtil.saveSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID, cid);
			Log.w("getui", "clientid:" + cid);
			break;
		}
	}
	
	/**
	 * Dispatches one JSON payload by its "type". Chat and platform types only request details, and
	 * the handler finishes the work when the reply arrives. Any exception, such as a malformed
	 * document, is caught and printed, so a bad payload never escapes onReceive.
	 */
	private void processMsg(String data){
		if(MyUtil.isEmpty(data)){
			return;
		}
		try{
			JSONObject jsContentObj = JSON.parseObject(data);
			if(jsContentObj == null){
				return;
			}
			// If "type" is absent or not one of the seven constants, no branch matches and nothing
			// happens.
			int pushType = MyUtil.getIntFromString(jsContentObj.getString("type"));
			if(pushType == MSG_CHAT_FRIEND){ //个人消息
				boolean chatSetLogout = MyUtil.getBooleanPreferences1(mContext, "chatSetLogout");
				// The message is skipped only when the "chatSetLogout" preference is false and no
				// main activity is registered. If either is present, the fetch goes ahead.
				if(!chatSetLogout && myglobal.mainActivity == null){
					return;
				}
				String name = jsContentObj.getString("name");
				String friendIdx = jsContentObj.getString("friendIdx");
				String message = jsContentObj.getString("message");
				String msgIdx = jsContentObj.getString("msgIdx");
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",  MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("msgIdx", msgIdx);
				// The reply goes to handler under getFriendMsgInfo. The name and message read
				// above are not sent; the handler reads the stored text from the reply's msgInfo.
				con.post(mContext, MyHttpConnection.getFriendMsgInfo, params, handler);
			}
			else if(pushType == MSG_CHAT_GROUP){ //群消息
				boolean chatSetLogout = MyUtil.getBooleanPreferences1(mContext, "chatSetLogout");
				if(!chatSetLogout && myglobal.mainActivity == null){
					return;
				}
				String name = jsContentObj.getString("name");
				String groupIdx = jsContentObj.getString("groupIdx");
				String message = jsContentObj.getString("message");
				String msgIdx = jsContentObj.getString("msgIdx");
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",  MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("msgIdx", msgIdx);
				// Group fetches also send groupIdx, which the friend fetch does not.
				params.put("groupIdx", groupIdx);
				con.post(mContext, MyHttpConnection.getGroupMsgInfo, params, handler);
			}
			else if(pushType == MSG_CHAT_PLATFORM){ //平台消息
				boolean PTSetLogout = MyUtil.getBooleanPreferences1(mContext, "PTSetLogout");
				if(!PTSetLogout && myglobal.mainActivity == null){
					return;
				}
				String name = jsContentObj.getString("name");//平台名称
				String platformId = jsContentObj.getString("platformId");
				String message = jsContentObj.getString("message");
				String msgIdx = jsContentObj.getString("msgIdx");
				String kind = jsContentObj.getString("kind");
				// Platform messages for a different platformId than the one fixed in
				// MyHttpConnection are dropped. The group branches below apply the same check.
				if(!MyHttpConnection.platformId.equals(platformId)){
					return;
				}
				
				MyHttpConnection con = new MyHttpConnection();
				// Stores the platform name on the connection, so the handler can read it back as
				// relIdx and use it as the notification prefix.
				con.relIdx = name;
				
				RequestParams params = new RequestParams();
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId",  MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("msgIdx", msgIdx);
				params.put("platformId", platformId);
				con.post(mContext, MyHttpConnection.getPlatformMsgInfo, params, handler);
			}
			else if(pushType == MSG_FORCE_LOGOUT){//强制下线
				if(myglobal.mainActivity != null){
					String userIdx = jsContentObj.getString("userIdx");
					String message = jsContentObj.getString("message");
					// Broadcasts the logout only when the main activity exists and the payload's
					// userIdx equals the current user's index. A missing or unparsable id goes
					// through getLongFromString before the comparison.
					if(myglobal.user.getUserIdx() == MyUtil.getLongFromString(userIdx)){
						Intent it = new Intent(Macro.ForceLogout);
						mContext.sendBroadcast(it);
					}
				}
			}
			else if(pushType == MSG_GROUP_OUT){//被清除出群聊
				String platformId = jsContentObj.getString("platformId");
				long groupIdx_P = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));//群号
				long userIdx = MyUtil.getLongFromString(jsContentObj.getString("userIdx"));//用户ID
				String message = jsContentObj.getString("message");
				if(!MyHttpConnection.platformId.equals(platformId)){
					return;
				}
				
				// The removal runs only when the payload names the current user, whereas
				// dissolving a group below clears it for every recipient.
				if(myglobal.user.getUserIdx() == userIdx){
					//删除对应的群聊
					clearGroup(groupIdx_P);
					Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				}
			}
			else if(pushType == MSG_GROUP_IN){//加入群聊
				String platformId = jsContentObj.getString("platformId");
				long groupIdx_P = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));//群号
				String groupName = jsContentObj.getString("groupName");//群名称
				if(!MyHttpConnection.platformId.equals(platformId)){
					return;
				}
				
				// A join needs no server fetch. The notice is built locally with isGroup 1, target
				// groupIdx and fileType 0, then stored with 0 as the third addNews argument.
				NewsItem newsItem = new NewsItem();
				newsItem.isGroup = 1;
				newsItem.userIdx = myglobal.user.getUserIdx();
				newsItem.targetIdx = groupIdx_P;
				newsItem.fileType = 0;
				newsItem.name = groupName;
				newsItem.content = "加入聊天";
				newsItem.extra = "";
				newsItem.msgDate = MyUtil.getNowTimestamp() + "";
	            DBUtil.addNews(mContext, newsItem, 0);
	            Intent it = new Intent(Macro.RedrawMessageCount);
				mContext.sendBroadcast(it);
	            
	            boolean chatSetSound = MyUtil.getBooleanPreferences1(mContext, "chatSetSound");
	    		boolean chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
	            // Passes the NewsItem, so tapping the notification hands the group entry to
	            // notifyActionActivity.
	            createNotification("新消息到了！", groupName + ": 加入聊天", newsItem, chatSetVibrate, chatSetSound);
			}
			else if(pushType == MSG_FORCE_DISSOLVE){//群聊被解散
				String platformId = jsContentObj.getString("platformId");
				long groupIdx_P = MyUtil.getLongFromString(jsContentObj.getString("groupIdx"));//群号
				String message = jsContentObj.getString("message");
				if(!MyHttpConnection.platformId.equals(platformId)){
					return;
				}
				
				//删除对应的群聊
				clearGroup(groupIdx_P);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes a group from the current user's local data: the message list and news entry for that
	 * group, keyed by isGroup 1 and groupIdx_P. It then broadcasts count, group-list and settings
	 * refreshes, and closes the chat window if it shows this group.
	 */
	void clearGroup(long groupIdx_P){
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, groupIdx_P, null);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, groupIdx_P, true);
		Intent it = new Intent(Macro.RedrawMessageCount);
		mContext.sendBroadcast(it);
		
		it = new Intent(Macro.GroupListRefresh);
		mContext.sendBroadcast(it);
		
		//关闭群聊设置界面
		it = new Intent(Macro.ChatSettingClose);
		mContext.sendBroadcast(it);
		
		//关闭聊天界面
		if(myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == 1 && myglobal.chat_item.targetIdx == groupIdx_P){
			MyUtil.gotoHandler(MyHttpConnection.CloseChatWindow, MyHttpConnection.NET_RESULT_OK, null, myglobal.chatWindow.handler);
		}
	}
	
	/**
	 * Receives every MyHttpConnection reply requested from this receiver. The reply type, state,
	 * body and relIdx are read from the message data.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			String relIdx = msg.getData().getString("relIdx");
			if(mContext == null){
				return;
			}
			JSONObject jsContentObj = null;
			// Normalises the state. A state of 1 is left as is, and other states become 0 when the
			// body parses as JSON and 2 when it does not. Only state 0 is handled below, so for
			// example a reply with state 3 and a valid JSON body is processed.
			if(state != 1){
				state = 2;
				try{
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj != null){
						state = 0;
					}
				}
				catch(Exception e){
				}
			}
			String result;
			String message = "";
			int i;
			switch (type) {
			case MyHttpConnection.getFriendMsgInfo:
				if (state == 0) {
					result = jsContentObj.getString("result");
					if (result != null && result.equals("1")) {
						JSONObject msgInfo = jsContentObj.getJSONObject("msgInfo");
						if(msgInfo != null){
							MessageItem msgItem = new MessageItem();
							msgItem.setPropertys(msgInfo, myglobal.user.getUserIdx());
							// Keeps only messages sent by someone else to this user, so the user's
							// own messages echoed back are ignored.
							if(msgItem.senderIdx != myglobal.user.getUserIdx() && msgItem.receiverIdx == myglobal.user.getUserIdx()){
								//消息屏蔽
								if(myglobal.arrBlockFriend.contains(msgItem.senderIdx + "")){
									return;
								}
								String senderName = MyUtil.getStrFromObj(msgInfo.get("senderName"));
								// Nothing is broadcast or notified unless the insert succeeds.
								boolean isSuccess = DBUtil.addMessage(mContext, msgItem);
								if(isSuccess){
									//发送广播
									Intent it = new Intent(Macro.NewChatMessage);
									it.putExtra("msgItem", msgItem);
									mContext.sendBroadcast(it);
									
									NewsItem item = new NewsItem();
									item.isGroup = msgItem.isGroup;
									item.userIdx = msgItem.userIdx;
									// The news row is keyed by the other party. For example, with
									// user 7, sender 12 and receiver 7, targetIdx becomes 12.
									item.targetIdx = myglobal.user.getUserIdx() == msgItem.senderIdx ? msgItem.receiverIdx : msgItem.senderIdx;
									item.fileType = msgItem.fileType;
									item.name = senderName;
									item.content = msgItem.content;
									item.extra = msgItem.extra;
									item.msgDate = msgItem.msgDate;
									// Replaces the text with a label for file types 1 to 4; any
									// other fileType shows the raw content.
									String message2 = item.content;
									if(item.fileType == 1){
										message2 = "[图片]";
									}
									else if(item.fileType == 2){
										message2 = "[音频]";
									}
									else if(item.fileType == 3){
										message2 = "[视频]";
									}
									else if(item.fileType == 4){
										message2 = "[位置]";
									}
									boolean chatSetSound = MyUtil.getBooleanPreferences1(mContext, "chatSetSound");
									boolean chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
									// When the open chat is this conversation, the row is stored
									// with 0 and a notification appears only if the app is in the
									// background. Otherwise it is stored with -1 and a
									// notification is always posted.
									if(myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == item.isGroup && myglobal.chat_item.targetIdx == item.targetIdx){
										DBUtil.addNews(mContext, item, 0);
										if(MyUtil.isAppIsInBackground(mContext)){
											createNotification("新消息到了！", senderName + ": " + message2, item, chatSetVibrate, chatSetSound);
										}
									}
									else{
										DBUtil.addNews(mContext, item, -1);
										createNotification("新消息到了！", senderName + ": " + message2, item, chatSetVibrate, chatSetSound);
									}
									//发送广播 通知消息条数变化了
									Intent it2 = new Intent(Macro.RedrawMessageCount);
									mContext.sendBroadcast(it2);
								}
							}
						}
					}
				}
				break;
				
			case MyHttpConnection.getGroupMsgInfo:
				if (state == 0) {
					result = jsContentObj.getString("result");
					if (result != null && result.equals("1")) {
						JSONObject msgInfo = jsContentObj.getJSONObject("msgInfo");
						if(msgInfo != null){
							MessageItem msgItem = new MessageItem();
							msgItem.setPropertys2(msgInfo, myglobal.user.getUserIdx());
							// Group replies are parsed with setPropertys2, and only the sender
							// check applies, since the receiver is the group.
							if(msgItem.senderIdx != myglobal.user.getUserIdx()){
								String groupName = MyUtil.getStrFromObj(msgInfo.get("groupName"));
								boolean isSuccess = DBUtil.addMessage(mContext, msgItem);
								if(isSuccess){
									//发送广播
									Intent it = new Intent(Macro.NewChatMessage);
									it.putExtra("msgItem", msgItem);
									mContext.sendBroadcast(it);
									
									NewsItem item = new NewsItem();
									item.isGroup = msgItem.isGroup;
									item.userIdx = msgItem.userIdx;
									// For group messages receiverIdx holds the group, so the news
									// row is keyed by the group.
									item.targetIdx = msgItem.receiverIdx;
									item.fileType = msgItem.fileType;
									item.name = groupName;
									item.content = msgItem.content;
									item.extra = msgItem.extra;
									item.msgDate = msgItem.msgDate;
									String message2 = item.content;
									if(item.fileType == 1){
										message2 = "[图片]";
									}
									else if(item.fileType == 2){
										message2 = "[音频]";
									}
									else if(item.fileType == 3){
										message2 = "[视频]";
									}
									else if(item.fileType == 4){
										message2 = "[位置]";
									}
									boolean chatSetSound = MyUtil.getBooleanPreferences1(mContext, "chatSetSound");
									boolean chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
									if(myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == item.isGroup && myglobal.chat_item.targetIdx == item.targetIdx){
										DBUtil.addNews(mContext, item, 0);
										if(MyUtil.isAppIsInBackground(mContext)){
											// Groups listed in arrNoNotifyGroup are still stored
											// and counted but never produce a notification.
											if(!myglobal.arrNoNotifyGroup.contains(item.targetIdx + "")){
												createNotification("新消息到了！", groupName + ": " + message2, item, chatSetVibrate, chatSetSound);
											}
										}
									}
									else{
										DBUtil.addNews(mContext, item, -1);
										if(!myglobal.arrNoNotifyGroup.contains(item.targetIdx + "")){
											createNotification("新消息到了！", groupName + ": " + message2, item, chatSetVibrate, chatSetSound);
										}
									}
									//发送广播 通知消息条数变化了
									Intent it2 = new Intent(Macro.RedrawMessageCount);
									mContext.sendBroadcast(it2);
								}
							}
						}
					}
				}
				break;
				
			//平台消息
			case MyHttpConnection.getPlatformMsgInfo:
				if (state == 0) {
					result = jsContentObj.getString("result");
					if (result != null && result.equals("1")) {
						JSONObject msgInfo = jsContentObj.getJSONObject("msgInfo");
						if(msgInfo != null){
							// Assigns the shared field rather than a local, because a later
							// getNewsInfo reply attaches its news list to this item.
							pingtaiMsgItem = new PlatformMsgItem();
							pingtaiMsgItem.setPropertys(msgInfo, myglobal.user.getUserIdx());
							if(pingtaiMsgItem.senderIdx != myglobal.user.getUserIdx()){
								boolean isSuccess = DBUtil.addPlatformMessage(mContext, pingtaiMsgItem);
								if(isSuccess){
									//需从服务器获取详细新闻资料
									if(pingtaiMsgItem.fileType == 10){
										// Copies the database Idx of the latest stored platform
										// message onto the item, so that each fetched news row can
										// use it as parentIdx.
										PlatformMsgItem lastItem = DBUtil.getLastPlatformMessage(mContext, myglobal.user.getUserIdx());
										if(lastItem != null){
											pingtaiMsgItem.Idx = lastItem.Idx;
										}
										
										//从服务器取得新闻资料
						        		MyHttpConnection con = new MyHttpConnection();
						        		// The platform name set as relIdx before getPlatformMsgInfo
						        		// is passed on to getNewsInfo, where it becomes the
						        		// notification prefix.
						        		con.relIdx = relIdx;
						        		
						    			RequestParams params = new RequestParams();
						    			params.put("userToken", myglobal.user.getUserToken());
						    			params.put("installId",  MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
						    			// Sends the message content as newsIdx, the id of the news
						    			// to fetch.
						    			params.put("newsIdx", pingtaiMsgItem.content);
						    			con.post(mContext, MyHttpConnection.getNewsInfo, params, handler);
									}
									else{
										String message2 = pingtaiMsgItem.content;
										if(pingtaiMsgItem.fileType == 1){
											message2 = "[图片]";
										}
										else if(pingtaiMsgItem.fileType == 2){
											message2 = "[音频]";
										}
										else if(pingtaiMsgItem.fileType == 3){
											message2 = "[视频]";
										}
										else if(pingtaiMsgItem.fileType == 4){
											message2 = "[位置]";
										}
										// Notifies and raises the platform unread count unless the
										// platform tab is showing with the app in the foreground.
										// The refresh broadcast below is sent in every case.
										if(!myglobal.pingtaiTab || MyUtil.isAppIsInBackground(mContext)){
											boolean PTSetSound = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
											boolean PTSetVibrate = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
											createNotification("新消息到了！", relIdx + ": " + message2, null, PTSetVibrate, PTSetSound);
											myglobal.pingtaiNewCount++;
											//发送广播 通知消息条数变化了
											Intent it2 = new Intent(Macro.RedrawPingtaiMessageCount);
											mContext.sendBroadcast(it2);
										}
										
										//通知平台界面 刷新
										Intent it = new Intent(Macro.NewPingtaiMessage);
										it.putExtra("msgItem", pingtaiMsgItem);
										mContext.sendBroadcast(it);
									}
								}
							}
						}
					}
				}
				break;
			case MyHttpConnection.getNewsInfo:
				if (state == 0) {
					result = jsContentObj.getString("result");
					message = jsContentObj.getString("msg");
					// When processErrorResult returns true, the reply is abandoned before the
					// result is checked.
					if(MyUtil.processErrorResult(mContext, result, message)){
						return;
					}
					if (result != null && result.equals("1")) {
						ArrayList<PlatformNewsItem> arrNews = new ArrayList<PlatformNewsItem>();
						// The cast requires "newsInfo" to be a JSON array. Anything else throws,
						// and no catch in this handler covers it.
						JSONArray jsMyItemArray = (JSONArray)jsContentObj.get("newsInfo");
						if(jsMyItemArray != null){
							for(i=0; i<jsMyItemArray.size(); i++){
								JSONObject jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
								PlatformNewsItem item = new PlatformNewsItem();
								item.setPropertys(jsMyItemObj, myglobal.user.getUserIdx());
								// If no platform message is pending, the news rows are still
								// stored but get no parentIdx.
								if(pingtaiMsgItem != null){
									item.parentIdx = pingtaiMsgItem.Idx;
								}
								arrNews.add(item);
								DBUtil.addPlatformNewsMessage(mContext, item);
							}
						}
						// Notification and broadcasts need the pending platform message; without
						// one the news is only saved.
						if(pingtaiMsgItem != null){
							pingtaiMsgItem.arrNews = arrNews;
							if(!myglobal.pingtaiTab || MyUtil.isAppIsInBackground(mContext)){
								boolean PTSetSound = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
								boolean PTSetVibrate = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
								createNotification("新消息到了！", relIdx + ": [图文]", null, PTSetVibrate, PTSetSound);
								myglobal.pingtaiNewCount++;
								//发送广播 通知消息条数变化了
								Intent it2 = new Intent(Macro.RedrawPingtaiMessageCount);
								mContext.sendBroadcast(it2);
							}
							
							//通知平台界面 刷新
							Intent it = new Intent(Macro.NewPingtaiMessage);
							it.putExtra("msgItem", pingtaiMsgItem);
							it.putExtra("arrNews", pingtaiMsgItem.arrNews);
							mContext.sendBroadcast(it);
						}
					}
				}
				break;
			
			default:
				break;
			}
		}
	};
	
	/**
	 * Shared between the getPlatformMsgInfo and getNewsInfo replies. The news list from getNewsInfo
	 * is attached to whatever item this field holds when that reply arrives.
	 */
	PlatformMsgItem pingtaiMsgItem;
	
	/**
	 * Builds the tap intent for notifyActionActivity with the item as a parcelable extra, which
	 * may be null for platform messages. It then posts under the foreground id when the main
	 * activity exists and under the background id otherwise.
	 */
	public void createNotification(String title, String message, NewsItem item, boolean vibrate, boolean playSound){
		Intent intent = new Intent();
		intent.setClass(mContext, notifyActionActivity.class);
		Bundle bundle = new Bundle(); 
		bundle.putParcelable("item", item);
		intent.putExtras(bundle);
		// CancelNotification runs before each post, so only the newest notification of this app
		// stays visible.
		if(myglobal.mainActivity != null){
			CancelNotification(mContext, BackgroundNotificationID);
			displayNotificationMessage(title, message, vibrate, playSound, intent, "云龙易购", ForegroundNotificationID);
		}
		else{
			CancelNotification(mContext, ForegroundNotificationID);
			displayNotificationMessage(title, message, vibrate, playSound, intent, "云龙易购", BackgroundNotificationID);
		}
	}
	
	/**
	 * The Notification constructor is a deprecated API; title, text and intent are set on its fields.
	 */
	@SuppressWarnings("deprecation")
	private void displayNotificationMessage(String title, String message, boolean vibrate, boolean playSound, Intent contentIntent, String notificationTag, int type){
		
		// Uses the deprecated constructor with the icon, the ticker text and the current time as
		// its post time.
		Notification notification = new Notification(R.drawable.notify_icon, "云龙易购-新消息到了！", System.currentTimeMillis());
		if(type == BlankNotificationID){

		}
		else{
			// SINGLE_TOP with CLEAR_TOP reuses an existing notifyActionActivity on top of the task
			// instead of stacking a new copy.
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		
		PendingIntent myPendingIntent;
		// All pending intents use request code 0 for the same activity. FLAG_UPDATE_CURRENT
		// replaces the extras of an existing match, while FLAG_CANCEL_CURRENT cancels the old one
		// and creates a new one.
		if(type == ForegroundNotificationID){
			myPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if(type == BackgroundNotificationID){
			myPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else{
			// Any other type gets an empty intent with no flags.
			myPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		}
		// Title and text are written into the extras directly, because no builder is used.
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
		notification.contentIntent = myPendingIntent;
			
		if(vibrate){
			// Android reads the pattern as off, on, off, on durations in milliseconds: wait 100,
			// vibrate 100, pause 200, vibrate 500.
			long[] pattern = {100, 100, 200, 500};
			notification.vibrate = pattern;
		}
			
		if(playSound){
			notification.defaults |= Notification.DEFAULT_SOUND; //提示音
			notification.sound = Uri.parse("file:///android_asset/alrim.mp3");
		}
			
		//发出通知
		Random random = new Random(); 
        // The offset lies between 0 and 9999, so a foreground post gets an id between 19852 and
        // 29851. For example, an offset of 4321 gives 24173.
        int randomNumber = random.nextInt(10000);
			
        if(type == ForegroundNotificationID){
        	notificationManager.notify(notificationTag, randomNumber + ForegroundNotificationID, notification);
        }
        else if(type == BackgroundNotificationID){
        	notificationManager.notify(notificationTag, randomNumber + BackgroundNotificationID, notification);
        }
        else{
        	notificationManager.notify(notificationTag, randomNumber + BlankNotificationID, notification);
        }
	}
	
	/**
	 * Despite the id parameter, cancelAll removes every notification this app currently shows.
	 */
	private void CancelNotification(Context ctx,int notifyId) {
	    NotificationManager nMgr = (NotificationManager)ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    nMgr.cancelAll();
	}
}
