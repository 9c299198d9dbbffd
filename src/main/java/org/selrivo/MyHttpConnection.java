/*
 * Sends HTTP requests to the chat server's client API and reports each outcome to an Android
 * Handler as a Message whose Bundle holds the request code, a result state and the response text.
 * A caller creates an instance, fills param1 to param4 (for file uploads) and optionally relIdx,
 * then calls post (or get) with one of the integer request codes below. post turns the code into
 * an endpoint URL through getAbsoluteUrl, or hands upload codes to HttpFileUpload, and every
 * success or failure callback ends in gotoHandler. Each instance keeps its request in fields that
 * the asynchronous callbacks read later, so one instance follows one request at a time, while
 * mContext, myglobal and the shared client are static and shared by all instances. Static helpers
 * build resource URLs for portraits, photos, media and video thumbnails.
 */
package org.selrivo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvorio.yunlong.items.Macro;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class MyHttpConnection  {
	
	
									
	
	/**
	 * Request codes. Each value is the switch key in post and is echoed back as "type" in the
	 * result Bundle, so the handler can tell which request answered.
	 */
	public static final int loginUser = 1;
	public static final int sendSMS = 2;
	public static final int registerUser = 3;
	public static final int findUserPass = 4;
	public static final int resetUserPass = 5;
	public static final int getLastNewsList = 6;
	public static final int getMsgFriendList = 7;
	public static final int uploadMsgFile = 8;
	public static final int sendMsgFriend = 9;
	public static final int setProtectFriend = 10;
	public static final int getFriendMsgInfo = 11;
	public static final int getMsgGroupList = 12;
	public static final int sendMsgGroup = 13;
	public static final int UploadChatVideo = 14;
	
	public static final int uploadVideoThumb = 15;
	
	public static final int getGroupMsgInfo = 16;
	public static final int getPlatformMsgInfo = 17;
	public static final int getGroupInfo = 18;
	public static final int setFriendChatNoAll = 19;
	
	public static final int getFriendInfo = 20;
	public static final int setFriendComment = 21;
	public static final int setFriendChatNoTake = 22;
	public static final int setGroupChatNoTake = 23;
	public static final int setGroupChatNoAll = 24;
	public static final int setGroupComment = 25;
	public static final int getFriendList = 26;
	public static final int getGroupContactList = 27;
	public static final int makeGroup = 28;
	public static final int getGroupMember = 29;
	/**
	 * addGroupUser and delGroupUser both post to the "addDelGroupUser" endpoint, so only the
	 * caller's params tell the server which action to take.
	 */
	public static final int addGroupUser = 30;
	public static final int delGroupUser = 31;
	
	public static final int deleteGroupContact = 32;
	public static final int addGroupToContact = 33;
	public static final int getMsgPlatformList = 34;
	public static final int getMenuList = 35;
	public static final int getNewsInfo = 36;
	public static final int sendMsgPlatform = 37;
	public static final int setPlatformChatNoTake = 38;
	public static final int setPlatformChatNoAll = 39;
	public static final int setUserInfo = 40;
	public static final int uploadUserImage = 41;
	
	public static final int getUserAddressList = 42;
	public static final int addUserAddress = 43;
	public static final int editUserAddress = 44;
	public static final int setUserAddressDefault = 45;
	public static final int deleteUserAddress = 46;
	public static final int checkVersion = 47;
	public static final int changeUserPhone = 48; 
	
	//FAQ
	public static final int getHelpList = 49; 
	//反馈
	public static final int sendFeedback = 50; 
	
	
	/**
	 * logoutUser and logoutUser2 post to the same "logoutUser" endpoint; the separate codes only
	 * let the handler tell the two calls apart by the returned "type".
	 */
	public static final int logoutUser = 51;
	

	public static final int logoutUser2 = 52;
	
	//加载换页
	public static final int getMsgFriendListMore = 53;
	
	public static final int getMsgGroupListMore = 54;
	
	public static final int getMsgPlatformListMore = 55;
	
	/**
	 * Posts to the same "getNewsInfo" endpoint as getNewsInfo, under a different code for the
	 * handler.
	 */
	public static final int getNewsInfo2 = 56; 
	
	
	//设置手机显示隐藏
	public static final int setPhoneHidden = 57; 
	//上传群头像
	public static final int uploadGroupIcon = 58;
	
	//退出群
	public static final int outGroup = 59; 
	//解散群
	public static final int dissolveGroup = 60; 
	
	//设置拉黑
	public static final int setBlockFriend=61;
	//检查拉黑
	public static final int checkBlockFriend=62;
	//举报
	public static final int setUserReport=63;
	
	public static final String server_url = System.getProperty("yunlong.server", "http://203.0.113.10:80/");
	public static final String server_base_url = server_url + "YAChatManage/";
	public static final String server_api_url = server_base_url + "clientAPI/";
	public static final String server_resource_url = server_base_url + "resources/";
	public static final String link_url = "http://shop.example/weixinpl/mshop/";
	public static final String wechat_url = "http://shop.example/weixinpl/common_shop/jiushop/forward.php";
	
	
	/**
	 * Ends with "location=", so a location string must be appended to form a full geocoder query.
	 */
	public static final String geocoder_url = "http://api.map.baidu.com/geocoder?output=json&key=YOUR_BAIDU_MAP_KEY&location=";
	
	/**
	 * One shared client for get and post: false for the loopj fixNoHttpResponseException option,
	 * port 80 for HTTP and port 443 for HTTPS. post changes its timeout and user agent, and those
	 * changes carry over to later get calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	
	public static final String version ="1.4.2";
	public static final String platformId ="41";
	
	/**
	 * When set to 1, request URLs, parameters, codes and responses are logged with Log.w.
	 */
	public static int  isDebug=0;
	public static String file_cache_path="";
	/**
	 * Values sent as "state": 0 when the server answered, 1 when the library reported a failure,
	 * and 2 when the request never left the device (null context, or a missing or unreadable
	 * upload file).
	 */
	public static final int NET_RESULT_OK=0;
	public static final int NET_RESULT_ERROR_SERVER=1;
	public static final int NET_RESULT_ERROR_CONTENT=2;
	
	public static final int PasteRefresh=500;
	public static final int ShowActionMenu=501;
	public static final int CloseChatWindow=502;
	
	public static final int UploadChatVideoStart=600;
	public static final int UploadChatVideoProgress=601;
	public static final int UploadChatVideoCancel=602;
	public static final String EMOJI_PATH="images/large/";
	
	/**
	 * Static, so every request overwrites the context and the MyGlobal reference used by all
	 * instances.
	 */
	static Context mContext=null;
	long startTime,endTime;
	Handler mHandler=null;
	int req_type=0;
	int retryCount=0;
	
	public boolean bRefresh = false;
	/**
	 * Upload codes read param1 to param4 as filePath, newFileName, fileType and isGroup. They must
	 * be set before post is called with an upload code.
	 */
	public String param1="";
	public String param2="";
	public String param3="";
	public String param4="";
	public String param5="";
	/**
	 * Echoed as "relIdx" in the result Bundle. It stays on the instance, so later calls on the
	 * same instance report the same value.
	 */
	public String relIdx="";
	static MyGlobal myglobal=null;
	RequestParams mParams=null;
	Header[] headers=null;
	MyHttpConnection mCon=null;
	
	public MyHttpConnection(){

	}
	
	/**
	 * Records the request in the instance fields and issues a GET with the given headers. The
	 * callbacks route the response through gotoHandler exactly as post does.
	 */
	public void getWithHeader(Context context,int type,RequestParams params,Handler handler,Header[] headers) {

			mContext=context;
			req_type=type;
			mHandler=handler;
			mParams=params;
			mCon=this;
			this.headers=headers;
			// The application context must be a MyGlobal; any other Application class makes this
			// cast throw.
			myglobal=(MyGlobal) mContext.getApplicationContext();
			String full_url="";
			if(isDebug==1) Log.w("<HTTP>", "full_url(GET)" + full_url);
			client.get(mContext, full_url, headers, params, new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					// The body is decoded with the platform default charset.
					String response_str=new String(response);
					if(isDebug==1) Log.w("<HTTP>", "req_type:" +req_type);
					if(isDebug==1) Log.w("<HTTP>", "response:" + response_str);
					gotoHandler(NET_RESULT_OK,response_str);
				}
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER,"");
				}			   
			});		 
	}
	
	/**
	 * Same flow as getWithHeader, but without custom headers and without passing the context to
	 * the client.
	 */
	public void get(Context context,int type,RequestParams params,Handler handler) {

			mContext=context;
			req_type=type;
			mHandler=handler;
			mParams=params;
			mCon=this;
			myglobal=(MyGlobal) mContext.getApplicationContext();
			String full_url="";
			client.get(full_url, params , new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String response_str=new String(response);
					if(isDebug==1) Log.w("<HTTP>", "req_type:" +req_type);
					if(isDebug==1) Log.w("<HTTP>", "response:" + response_str);
					gotoHandler(NET_RESULT_OK,response_str);
				}
				public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER,"");
				}			   
			});		 
	}
	
	/**
	 * Stores relIdx before delegating, so gotoHandler can attach it to the result message.
	 */
	public void post(Context context,int type,RequestParams params_in,Handler handler,String relIdx){
		this.relIdx = relIdx;
		post(context, type, params_in, handler);
	}
	
	/**
	 * Main entry point. The request fields must be set before the switch, because both the upload
	 * path and the callbacks read req_type and mHandler.
	 */
	public void post(Context context,int type,RequestParams params_in,Handler handler){
		mContext=context;
		req_type=type;
		mHandler=handler;
		// A null params_in is replaced with an empty RequestParams, so the logging and the post
		// below always have a non-null object.
		RequestParams params=(params_in==null?new RequestParams():params_in);
		mParams=params;
		mCon=this;		
			// With no context there is no MyGlobal to reach, so the handler gets state 2 straight
			// away and nothing is sent.
			if(mContext==null) {
				gotoHandler(NET_RESULT_ERROR_CONTENT,"");
			}
			else {
				myglobal=(MyGlobal) mContext.getApplicationContext();
				String full_url="";
				 
				switch(type) {
				case loginUser:
					full_url=getAbsoluteUrl(1,"loginUser");
					break;
				case sendSMS:
					full_url=getAbsoluteUrl(1,"sendSMS");
					break;							
				case registerUser:
					full_url=getAbsoluteUrl(1,"registerUser");
					break;
				case setUserInfo:
					full_url=getAbsoluteUrl(1,"setUserInfo");
					break;
				case findUserPass:
					full_url=getAbsoluteUrl(1,"findUserPass");
					break;	
				case resetUserPass:
					full_url=getAbsoluteUrl(1,"resetUserPass");
					break;	
				case getLastNewsList:
					full_url=getAbsoluteUrl(1,"getLastNewsList");
					break;	
				case getMsgFriendList:
					full_url=getAbsoluteUrl(1,"getMsgFriendList");
					break;	
				case getMsgFriendListMore:
					full_url=getAbsoluteUrl(1,"getMsgFriendListMore");
					break;
				case getMsgGroupListMore:
					full_url=getAbsoluteUrl(1,"getMsgGroupListMore");
					break;
				case getMsgPlatformListMore:
					full_url=getAbsoluteUrl(1,"getMsgPlatformListMore");
					break;
				case getNewsInfo2:
					full_url=getAbsoluteUrl(1,"getNewsInfo");
					break;
				// Upload codes return here: HttpFileUpload builds its own params from param1 to
				// param4 and uses its own client, so params_in is not used for uploads.
				case uploadMsgFile:
					HttpFileUpload(getAbsoluteUrl(1,"uploadMsgFile"),param1,param2,param3,param4);
					return;
				// Video thumbnails go to the same uploadMsgFile endpoint and get the same extra
				// fields, because HttpFileUpload treats both codes alike.
				case uploadVideoThumb:
					HttpFileUpload(getAbsoluteUrl(1,"uploadMsgFile"),param1,param2,param3,param4);
					return;
				case sendMsgFriend:
					full_url=getAbsoluteUrl(1,"sendMsgFriend");
					break;	
				case getMsgGroupList:
					full_url=getAbsoluteUrl(1,"getMsgGroupList");
					break;
					
				case setProtectFriend:
					full_url=getAbsoluteUrl(1,"setProtectFriend");
					break;
				case getFriendMsgInfo:
					full_url=getAbsoluteUrl(1,"getFriendMsgInfo");
					break;
				case setFriendChatNoAll:
					full_url=getAbsoluteUrl(1,"setFriendChatNoAll");
					break;
					
				case getFriendInfo:
					full_url=getAbsoluteUrl(1,"getFriendInfo");
					break;
					
				case getGroupMsgInfo:
					full_url=getAbsoluteUrl(1,"getGroupMsgInfo");
					break;
				case setFriendComment:
					full_url=getAbsoluteUrl(1,"setFriendComment");
					break;	
				case setFriendChatNoTake:
					full_url=getAbsoluteUrl(1,"setFriendChatNoTake");
					break;	
				case setGroupChatNoTake:
					full_url=getAbsoluteUrl(1,"setGroupChatNoTake");
					break;	
				case setGroupChatNoAll:
					full_url=getAbsoluteUrl(1,"setGroupChatNoAll");
					break;	
					
				case setGroupComment:
					full_url=getAbsoluteUrl(1,"setGroupComment");
					break;
					
				case sendMsgGroup:
					full_url=getAbsoluteUrl(1,"sendMsgGroup");
					break;
				case getFriendList:
					full_url=getAbsoluteUrl(1,"getFriendList");
					break;
				case getGroupContactList:
					full_url=getAbsoluteUrl(1,"getGroupContactList");
					break;
				case makeGroup:
					full_url=getAbsoluteUrl(1,"makeGroup");
					break;
				case getGroupMember:
					full_url=getAbsoluteUrl(1,"getGroupMember");
					break;
				case getPlatformMsgInfo:
					full_url=getAbsoluteUrl(1,"getPlatformMsgInfo");
					break;
				case addGroupUser:
					full_url=getAbsoluteUrl(1,"addDelGroupUser");
					break;	
				case delGroupUser:
					full_url=getAbsoluteUrl(1,"addDelGroupUser");
					break;
				case deleteGroupContact:
					full_url=getAbsoluteUrl(1,"deleteGroupContact");
					break;	
				case addGroupToContact:
					full_url=getAbsoluteUrl(1,"addGroupToContact");
					break;		
				case getMsgPlatformList:
					full_url=getAbsoluteUrl(1,"getMsgPlatformList");
					break;	
				case getMenuList:
					full_url=getAbsoluteUrl(1,"getMenuList");
					break;
				case getNewsInfo:
					full_url=getAbsoluteUrl(1,"getNewsInfo");
					break;
				case sendMsgPlatform:
					full_url=getAbsoluteUrl(1,"sendMsgPlatform");
					break;
				case setPlatformChatNoTake:
					full_url=getAbsoluteUrl(1,"setPlatformChatNoTake");
					break;
				case setPlatformChatNoAll:
					full_url=getAbsoluteUrl(1,"setPlatformChatNoAll");
					break;
				case checkVersion:
					full_url=getAbsoluteUrl(1,"checkVersion");
					break;
				case changeUserPhone:
					full_url=getAbsoluteUrl(1,"changeUserPhone");
					break;	
				//上传头像
				case uploadUserImage:
					HttpFileUpload(getAbsoluteUrl(1,"uploadUserImage"),param1,param2,param3,param4);
					return ;	
				case getUserAddressList:
					full_url=getAbsoluteUrl(1,"getUserAddressList");
					break;	
				case addUserAddress:
					full_url=getAbsoluteUrl(1,"addUserAddress");
					break;	
				case editUserAddress:
					full_url=getAbsoluteUrl(1,"editUserAddress");
					break;	
				case setUserAddressDefault:
					full_url=getAbsoluteUrl(1,"setUserAddressDefault");
					break;	
				case deleteUserAddress:
					full_url=getAbsoluteUrl(1,"deleteUserAddress");
					break;		
				//帮助
				case getHelpList:
					full_url=getAbsoluteUrl(1,"getHelpList");
					break;
				//反馈
				case sendFeedback:
					full_url=getAbsoluteUrl(1,"sendFeedback");
					break;
				case logoutUser:
					full_url=getAbsoluteUrl(1,"logoutUser");
					break;
				case logoutUser2:
					full_url=getAbsoluteUrl(1,"logoutUser");
					break;		
				case setPhoneHidden:
					full_url=getAbsoluteUrl(1,"setPhoneHidden");
					break;	
				//上传群头像	
				case uploadGroupIcon:
					HttpFileUpload(getAbsoluteUrl(1,"uploadGroupIcon"),param1,param2,param3,param4);
					return ;	
					
				case outGroup:
					full_url=getAbsoluteUrl(1,"outGroup");
					break;	
				case dissolveGroup:
					full_url=getAbsoluteUrl(1,"dissolveGroup");
					break;	
				case setBlockFriend:
					full_url=getAbsoluteUrl(1,"setBlockFriend");
					break;	
				case checkBlockFriend:
					full_url=getAbsoluteUrl(1,"checkBlockFriend");
					break;		
				case setUserReport:
					full_url=getAbsoluteUrl(1,"setUserReport");
					break;	
						
				default:
					break;
				}	
				
				
				if(isDebug==1) Log.w("<HTTP>", "full_url:" + full_url);
				if(isDebug==1) Log.w("<HTTP>", "post_params:" + params.toString());
				// 1000*30 ms gives a 30-second timeout. It is set on the shared client each time,
				// so it also applies to later get calls.
				client.setTimeout(1000*30);
				client.setUserAgent("chatapp");
				client.post(full_url, params, new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String response_str=new String(response);
						if(isDebug==1) Log.w("<HTTP>", "req_type:" +req_type);
						if(isDebug==1) Log.w("<HTTP>", "response:" + response_str);
						gotoHandler(NET_RESULT_OK,response_str);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] response, Throwable e) {
						gotoHandler(NET_RESULT_ERROR_SERVER,"");
						
					}
				});					
			}
	}		
	
	
	/**
	 * Checks the file first, then posts it as a multipart "file" field along with extra fields
	 * chosen by req_type. Any local problem is reported as state 2.
	 */
	private void HttpFileUpload(String urlString, String filePath,String newFileName,String fileType,String isGroup) {
 
		// Null, empty, or rejected by MyUtil.checkAlreadyDowned: the handler gets state 2 and no
		// request is made.
		if(filePath==null||filePath.equals("")||!MyUtil.checkAlreadyDowned(filePath)) {			
			gotoHandler(NET_RESULT_ERROR_CONTENT,"");
			return;
		}
			 
		File uploadFile = new File(filePath);
		RequestParams params=new RequestParams();
		try {
			FileInputStream mFileInputStream = new FileInputStream(uploadFile);
			params.put("file", mFileInputStream);
			
			if (req_type == uploadMsgFile||req_type == uploadVideoThumb) {
				params.put("fileName", newFileName); 
				params.put("fileType", fileType);
				params.put("isGroup", isGroup);
				// Needs myglobal.user to be set; the user index is sent as a string.
				params.put("actionIndex", myglobal.user.getUserIdx()+"");	
			}
			else if (req_type == uploadUserImage) {
				params.put("userToken", myglobal.user.getUserToken());
				// installId is read from secure preferences under Macro.KEY_WSY_GETUI_CID.
				params.put("installId", MyUtil.readSecurePrefer(mContext,Macro.KEY_WSY_GETUI_CID));
				
			}else if(req_type == uploadGroupIcon){
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext,Macro.KEY_WSY_GETUI_CID));
				// For group icons, newFileName (param2) carries the group index instead of a file
				// name.
				params.put("groupIdx", newFileName);
			}
			
			// A fresh client per upload, so the shared client's 30-second timeout and port
			// settings do not apply here.
			AsyncHttpClient upload_client=new AsyncHttpClient();	
			upload_client.setUserAgent("chatapp");
			upload_client.post(urlString, params, new AsyncHttpResponseHandler() {
				
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String response_str=new String(response);
					if(isDebug==1) Log.w("<HTTP>", "req_type:" +req_type);
					if(isDebug==1) Log.w("<HTTP>", "response:" + response_str);
					gotoHandler(NET_RESULT_OK,response_str);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] response, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER,"");					
				}	
			});					
		} catch (FileNotFoundException e) {
			// A file that vanishes or cannot be opened after the check above is reported as state
			// 2, the same as failing the check.
			gotoHandler(NET_RESULT_ERROR_CONTENT,"");
		}

	}
	
	
	
	/**
	 * Only type 1 builds a URL. For example, (1, "loginUser") gives server_api_url + "loginUser",
	 * and any other type gives the empty string.
	 */
	public static String getAbsoluteUrl(int type,String relativeUrl) {
		String full_url="";
		if(type==1)
			full_url=server_api_url + relativeUrl;
		return full_url;
	}
		
	/**
	 * Files are bucketed by targetIdx % 1000. For example, user 123456 maps to
	 * "uploads/user/group456/user123456/photo.png" and group 123456 to
	 * "uploads/group456/group123456.png". With refresh set, the MyUtil.getTodayTimestamp value
	 * follows "ts="; otherwise ts stays empty. width and height do not affect the URL.
	 */
	public static String getPortraitURL(long targetIdx,int isGroup,boolean refresh,int width,int height) {
		
		long timestamp=MyUtil.getTodayTimestamp();
		return isGroup==0?(server_resource_url + "uploads/user/group"+targetIdx%1000+"/user"+targetIdx+"/photo.png?ts=" + (refresh?timestamp:"")):(server_resource_url + "uploads/group"+targetIdx%1000+"/group"+targetIdx+".png?ts=" + (refresh?timestamp:""));
	}
	/**
	 * For users, same as getPortraitURL but pointing at photo_raw.png. For groups, the URL is
	 * identical to getPortraitURL.
	 */
	public static String getLargePortraitURL(long targetIdx,int isGroup,boolean refresh,int width,int height) {
		long timestamp=MyUtil.getTodayTimestamp();
		return isGroup==0?(server_resource_url + "uploads/user/group"+targetIdx%1000+"/user"+targetIdx+"/photo_raw.png?ts=" + (refresh?timestamp:"")):(server_resource_url + "uploads/group"+targetIdx%1000+"/group"+targetIdx+".png?ts=" + (refresh?timestamp:""));
	}
	
	/**
	 * When both width and height are 0, the raw variant is used, so "a/b.png" becomes resource URL
	 * + "a/b_raw.png". Otherwise the path is used unchanged and the size is not sent.
	 */
	public static String getPhotoURL(String path,int width,int height) {
		return width==0&&height==0?(server_resource_url + getRawImagePath(path)):(server_resource_url + path);
	}
	public static String getMediaURL(String path) {
		return server_resource_url + path;
	}
	/**
	 * Replaces the extension with ".jpg" under the resource URL, so "v/clip.mp4" becomes resource
	 * URL + "v/clip.jpg". A null or blank path, no dot, or a dot only at index 0 gives "".
	 */
	public static String getVideoThumbnailURL(String path,int width,int height) {
		String s="";
		if(path!=null&&path.trim().length()!=0) {
			int pos=path.lastIndexOf(".");
			if(pos<1) s="";
			else
				s=server_resource_url + path.substring(0,pos) + ".jpg";
		}		
		return s;
	}
	
	/**
	 * Inserts "_raw" before the last dot, so "a/b.png" becomes "a/b_raw.png". The same empty cases
	 * as above give "".
	 */
	public static String getRawImagePath(String path) {
		String s="";
		if(path!=null&&path.trim().length()!=0) {
			int pos=path.lastIndexOf(".");
			if(pos<1) s="";
			else
				s=path.substring(0,pos) + "_raw" + path.substring(pos);
		}
		return s;			
	}
	/**
	 * Same extension swap as getVideoThumbnailURL but without the server prefix, so "/sd/clip.mp4"
	 * becomes "/sd/clip.jpg".
	 */
	public static String getLocalVideoThumbnail(String path) {
		String s="";
		if(path!=null&&path.trim().length()!=0) {
			int pos=path.lastIndexOf(".");
			if(pos<1) s="";
			else
				s=path.substring(0,pos) + ".jpg";
		}
		return s;			
	}
	
	/**
	 * Does nothing when no handler was given. Otherwise it posts a message whose Bundle holds
	 * "type", "state", "content" and, unless relIdx is null, "relIdx". The message is handled on
	 * the handler's own thread.
	 */
	private void gotoHandler(int state, String content) {
		
		if(mHandler!=null) {
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("type", req_type);
			b.putInt("state", state);
			b.putString("content", content);
			if(relIdx != null)
				b.putString("relIdx", relIdx);
			msg.setData(b);
			mHandler.sendMessage(msg);			
		}
	}
	
	
}
