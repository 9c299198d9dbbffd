/*
 * Shows six check boxes bound to boolean preferences and runs logout as an HTTP post whose reply
 * comes back through handler. The thread flag blocks a second post while one is pending, and
 * handler clears it and hides the waiting view before it reads the answer. handler parses the
 * reply again, so content that is not a JSON object becomes state 2. Every branch then ends in
 * logout, which clears the stored user, closes the main screen and closes this screen.
 */
package com.elvorio.yunlong;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.yunlong.items.Macro;
import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

/**
 * Settings, opened from the me tab: the six switches the push receiver reads, and logout
 * (logoutUser). The user is logged out locally whatever the server answers.
 */
public class settingActivity extends MyBaseActivity {

	/** Check box ids and the preference keys they switch, in step. */
	int[] cbIds=new int[]{R.id.cbChatSound,R.id.cbChatVibrate,R.id.cbChatLogout,R.id.cbPTSound,R.id.cbPTVibrate,R.id.cbPTLogout};
	/**
	 * Must keep the same length and order as cbIds, because initView walks cbIds' length and reads
	 * prefKeys at the same index.
	 */
	String[] prefKeys=new String[]{"chatSetSound","chatSetVibrate","chatSetLogout","PTSetSound","PTSetVibrate","PTSetLogout"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		initView();
	}

	void initView(){
		waitingBox=(RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTitle)).setText("设置");
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);

		for(int i=0;i<cbIds.length;i++){
			// Captured per iteration so that each listener writes only its own key.
			final String key=prefKeys[i];
			CheckBox cb=(CheckBox)findViewById(cbIds[i]);
			// Unset keys read as true, so a switch never touched shows checked. The value is set
			// before the listener is attached, so it is not written back on load.
			cb.setChecked(MyUtil.getBooleanPreferences1(mContext, key));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					MyUtil.putBooleanPreferences(mContext, key, isChecked);
				}
			});
		}
	}

	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnLogout:
				// A second tap while the post is pending does nothing.
				if(!getThread_flag()){
					setThread_flag(true);
					MyHttpConnection con=new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userToken", myglobal.user.getUserToken());
					// Reads "" when no push id has been saved.
					params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
					con.post(mContext, MyHttpConnection.logoutUser, params, handler);
					showWaitingView();
				}
				break;
		}
	}

	/**
	 * Logs the user out locally, as MainActivity does on ForceLogout: the main screen is closed
	 * and, unless processErrorResult has already done it, the login buttons are shown.
	 */
	void logout(boolean showLogin){
		// saveUserInfo writes the recycled user over the stored copy, so a later loadUserInfo
		// reads the same state.
		myglobal.user.recycle();
		MyUtil.saveUserInfo(mContext);
		// Null when no main screen has registered itself.
		if(myglobal.mainActivity!=null){
			myglobal.mainActivity.finish();
		}
		if(showLogin){
			Intent it=new Intent(mContext, splashActivity.class);
			it.putExtra("call_type", 1);
			startActivity(it);
		}
		finish();
	}

	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int type;
			int state;
			String response;
			JSONObject jsContentObj = null;
			type = msg.getData().getInt("type");
			state = msg.getData().getInt("state");
			response = msg.getData().getString("content");
			// A reply that arrives once mContext is null is dropped.
			if(mContext==null){
				return;
			}
			// state: 0 = success, 1 = network error, 2 = bad content
			if(state!=1){
				try
				{
					// A null object and a parse exception both end as state 2.
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null){
						state=0;
					}else{
						state=2;
					}
				}
				catch(Exception ex)
				{
					state=2;
				}
			}
			switch(type)
			{
				case MyHttpConnection.logoutUser:
					setThread_flag(false);
					hideWaitingView();
					if(state==1){
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}else if(state==2){
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}else if(state==0){
						String result=jsContentObj.getString("result");
						String message=jsContentObj.getString("msg");
						// On "-1", processErrorResult has already shown msg and started the splash
						// screen with call_type 1. logout(false) therefore only clears and closes,
						// and the return skips logout(true) below, which would start the splash
						// screen a second time.
						if(MyUtil.processErrorResult(mContext, result, message)){
							// already sent to the login buttons
							logout(false);
							return;
						}
						// Only "1" counts as success. Any other result shows the server's msg but
						// still logs out.
						if(result!=null && result.equals("1")){
							Toast.makeText(mContext, "已退出登录。", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					// logged out locally whatever the answer
					logout(true);
					break;
			}
		}
	};
}
