/*
 * Collects a phone number, checks it, and posts an SMS-code request; when the reply reports
 * success, it opens registerActivity2 with that phone and the returned code. onClick sets the
 * thread flag before posting, and handler clears it, hides the waiting box and reads the reply, so
 * only one request runs at a time. A local broadcast receiver is registered in onCreate and
 * removed in onDestroy, and it closes this screen once the login-success action arrives.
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
import android.view.inputmethod.InputMethodManager;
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

public class registerActivity1 extends UIBaseActivity {
	EditText etPhone;
	MyBroadcastReceiver myReceiver;
	/**
	 * Captured from the field at send time, so an edit after sending does not change what is
	 * forwarded.
	 */
	String phone="";
	String code="";
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * replies are handled on that thread.
	 */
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
				// Any state other than 1 becomes 0 only if the content parses to a non-null JSON
				// object; text that is not JSON throws and ends as 2.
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
			case MyHttpConnection.sendSMS:
				// The flag is cleared before the outcome is checked, so the button can send again
				// after success, error or bad content.
				setThread_flag(false);
				if (waitingBox!=null){
					waitingBox.setVisibility(View.GONE);
				}
				if (state==1){
					Toast.makeText(mContext, R.string.error_msg_network,Toast.LENGTH_SHORT).show();
				}else if(state==2){
					Toast.makeText(mContext, R.string.error_msg_content,Toast.LENGTH_SHORT).show();
				}else if(state==0){
					String result = jsContentObj.getString("result");   
				    // Only the literal "1" counts as success; a missing or other result falls
				    // through to showing the server's msg.
				    if(result!=null&&result.equals("1")){
						code=jsContentObj.getString("code");
						Toast.makeText(mContext, "验证码已发送", Toast.LENGTH_SHORT).show();
						
						// The code from the reply is handed on so the next screen can compare it
						// with what the user types.
						Intent it=new Intent(mContext, registerActivity2.class);
						it.putExtra("phone",phone);
						it.putExtra("code",code);
						startActivity(it);
					}else{//fail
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
		setContentView(R.layout.activity_register1);
		
		Button btnNext=(Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		RelativeLayout btnBack=(RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();		
		waitingBox.setVisibility(View.GONE);
		
		etPhone=(EditText) findViewById(R.id.etPhone);
		
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("注册新用户");
		IntentFilter myIntentFilter = new IntentFilter(); 
		// registerActivity2 sends this action after a successful registration, so this first step
		// closes as well.
		myIntentFilter.addAction(Macro.LoginSuccess);
		myReceiver=new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			// The trimmed text is checked for emptiness first and then for mobile format; either
			// failure shows a toast and sends nothing.
			if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
				Toast.makeText(mContext, "请输入手机号码。", Toast.LENGTH_SHORT)
						.show();
				break;
			}else if(!MyUtil.isMobile(etPhone.getText().toString().trim())){
				Toast.makeText(mContext, "手机号码不正确。", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// While a request is pending the flag is true, so repeated taps are ignored.
			if (!getThread_flag()){
				setThread_flag(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				// The old code is cleared before a new request, and only a successful reply sets
				// it again.
				code="";
				phone=etPhone.getText().toString().trim();
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();				
				params.put("phone",etPhone.getText().toString().trim());	
				params.put("checkFlag", "0");
				params.put("platformId", MyHttpConnection.platformId);	
				con.post(this,MyHttpConnection.sendSMS, params, handler);
				if (waitingBox!=null){
					waitingBox.setVisibility(View.VISIBLE);
				}
			}						
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter already limits delivery to this
			// action.
			if(intent!=null&&intent.getAction()!=null && intent.getAction().equals(Macro.LoginSuccess)){
				finish();
			}
		}
	}	
	@Override
	protected void onDestroy() {
		// 如果注册过广播监听，在结束的时候要手动注销，防止内存泄漏
		if (myReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}
		super.onDestroy();		
	}	
}
