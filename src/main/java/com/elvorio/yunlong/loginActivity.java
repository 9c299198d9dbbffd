/*
 * Sends the phone number and password to loginUser. On success it stores the returned profile and
 * the typed password, announces LoginSuccess locally and opens MainActivity. onClick checks the
 * input and starts the request, and the handler turns the reply into a state before acting on it.
 * The local receiver closes this screen when LoginSuccess is announced by another screen.
 */
package com.elvorio.yunlong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.Macro;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

/**
 * Login screen, opened from the splash screen's login button. Request 1 (loginUser) takes the
 * same parameters as the splash screen's auto-login. Its link opens registration.
 */
public class loginActivity extends MyBaseActivity {
	EditText etPhone;
	EditText etPassword;
	MyBroadcastReceiver myReceiver;
	/**
	 * Captured when the request is sent, so the password saved on success is the one that was
	 * used, even if the field changed meanwhile.
	 */
	String pass = "";

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");//通信类型
			int state = msg.getData().getInt("state");//通信状态
			String response = msg.getData().getString("content");
			JSONObject jsContentObj=null;
			if (mContext==null){//activity already released
				return;
			}
			// state: 0 = success, 1 = network error, 2 = bad content
			if (state!=1){//not a network error, parse the response
				state=2;
				try {
					jsContentObj=JSON.parseObject(response);
					if (jsContentObj!=null){
						state=0;
					}else{
						state=2;
					}
				} catch (Exception e) {
					state=2;
				}
			}
			switch (type) {
			case MyHttpConnection.loginUser:
				// Released before any branch, so a failed attempt can be retried.
				setThread_flag(false);
				hideWaitingView();
				if (state==1){
					Toast.makeText(mContext, R.string.error_msg_network,Toast.LENGTH_SHORT).show();
				}else if(state==2){
					Toast.makeText(mContext, R.string.error_msg_content,Toast.LENGTH_SHORT).show();
				}else if(state==0){
					String result = jsContentObj.getString("result");
				    if(result!=null&&result.equals("1")){
						// The profile comes from userInfo in the reply, but the password comes
						// from pass, not from the reply.
						myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
						myglobal.user.setUserPassword(pass);//用户密码本地保存
						MyUtil.saveUserInfo(mContext);
						// The user is stored in two places: preferences through saveUserInfo and
						// the database through updateUser.
						DBUtil.updateUser(mContext, myglobal.user, true);
						Intent theIntent=new Intent(Macro.LoginSuccess);
						// This screen's own receiver also hears the broadcast and finishes the
						// screen.
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
						Intent it = new Intent(mContext, MainActivity.class);
						startActivity(it);
						finish();
					}else{//fail
						// There is no processErrorResult step here: any result other than "1"
						// shows the server's msg.
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Button btnLogin=(Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		RelativeLayout btnBack=(RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		findViewById(R.id.tvRegister).setOnClickListener(this);

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		etPhone=(EditText) findViewById(R.id.etPhone);
		etPassword=(EditText) findViewById(R.id.etPassword);
		// Prefills the field with the phone number stored on the current user object.
		if(!MyUtil.isEmpty(myglobal.user.getUserPhone())){
			etPhone.setText(myglobal.user.getUserPhone());
		}

		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("登录");
		// registration started from here ends in LoginSuccess too; this screen closes then
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Macro.LoginSuccess);
		myReceiver=new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			// Both fields are checked after trimming, so blank input counts as empty; each failure
			// shows a toast and sends nothing.
			if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
				Toast.makeText(mContext, "请输入手机号码。", Toast.LENGTH_SHORT)
						.show();
				break;
			}else if (MyUtil.isEmpty(etPassword.getText().toString().trim())) {
				Toast.makeText(mContext, "请输入密码。", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// A tap while a login is pending is ignored.
			if (!getThread_flag()){
				setThread_flag(true);
				pass=etPassword.getText().toString().trim();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("phone", etPhone.getText().toString().trim());
				params.put("pass", pass);
				params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("platformId", MyHttpConnection.platformId);
				con.post(this, MyHttpConnection.loginUser, params, handler);
				showWaitingView();
			}
			break;
		case R.id.tvRegister:
			Intent it=new Intent(mContext, registerActivity1.class);
			startActivity(it);
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null&&intent.getAction()!=null && intent.getAction().equals(Macro.LoginSuccess)){
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (myReceiver != null) {
			// Unregistered through the same LocalBroadcastManager it was registered with. mContext
			// is still set here because the base onDestroy, which clears it, runs afterwards.
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}
}
