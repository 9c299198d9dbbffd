/*
 * Runs the second registration step: it shows the phone passed in the intent, runs a 120-second
 * countdown during which the SMS code is accepted, allows a resend after expiry, and posts the
 * registration. The countdown is a message on timer_handler that reposts itself every
 * TIMER_INTERVAL ms and decrements remainTime; showRemainTime updates the button and, at zero,
 * re-enables resend and clears code. Both network replies arrive through handler, keyed by request
 * type, and the shared thread flag lets only one of the two requests run at a time. After a
 * successful registration it stores the user, broadcasts LoginSuccess, opens MainActivity and
 * finishes.
 */
package com.elvorio.yunlong;

import android.content.DialogInterface;
import android.content.Intent;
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

public class registerActivity2 extends UIBaseActivity {
	  /**
	   * Used as the message's what value, not as a delay; the delay comes from TIMER_INTERVAL.
	   */
	  private static final int REFRESH_TIME = 1000;
	  public static final long TIMER_INTERVAL = 1000L;
	EditText etLinkMan,etPass,etNickname,etCode;
	TextView tvPhone;
	Button btnGet;
	String phone,code;
	/**
	 * Seconds left for the current code; reset to 120 in onCreate and after each successful
	 * resend.
	 */
	int remainTime=120;
	/**
	 * Set after a successful registration so a pending tick does nothing and the chain ends.
	 */
	boolean isStop=false;
	private Handler timer_handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	      switch (msg.what) {
	        case REFRESH_TIME: {
	        	// Returning here also skips the repost, so the countdown stops for good.
	        	if (mContext == null||isStop) {
		            break;
		          }	  
	          remainTime--;
	          showRemainTime();
			        // Example: at remainTime 1 the tick lowers it to 0, and showRemainTime
			        // switches the button to resend; nothing further is posted.
			        if(remainTime>0){
			          Message message = Message.obtain();
			          message.what = REFRESH_TIME;
			          timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
			        }
	        }
	          break;
	        default:
	          break;
	      }
	    }
	};	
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
			case MyHttpConnection.sendSMS:
				// The same flag guards registerUser, so a resend and a registration cannot
				// overlap.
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
				    if(result!=null&&result.equals("1")){
				    	code=jsContentObj.getString("code");
						Toast.makeText(mContext, "验证码已发送", Toast.LENGTH_SHORT).show();
						// btnGet is enabled only after the countdown reaches zero and stops
						// posting, so restarting here never leaves two chains running.
						remainTime=120;
						showRemainTime();
				        Message message = Message.obtain();
				        message.what = REFRESH_TIME;
				        timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
				        // The button stays disabled until showRemainTime re-enables it at zero.
				        btnGet.setEnabled(false);
					}else{//fail
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case MyHttpConnection.registerUser:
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
				    if(result!=null&&result.equals("1")){
				    	Toast.makeText(mContext, "注册成功。", Toast.LENGTH_SHORT).show();
				    	// Set before finish so no queued tick updates the closed screen.
				    	isStop=true;//设置停止状态
						// Account fields come from the reply's userInfo object, and the password
						// comes from the local field.
						myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo")); 
						myglobal.user.setUserPassword(etPass.getText().toString().trim());//用户密码本地保存
						// The user is saved to preferences and then written to the database before
						// other screens are notified.
						MyUtil.saveUserInfo(mContext);
						DBUtil.updateUser(mContext, myglobal.user, true);
						// registerActivity1's receiver finishes on this action, so going back does
						// not return to the first step.
						Intent theIntent=new Intent(Macro.LoginSuccess);   
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent); 	
						Intent it = new Intent(mContext, MainActivity.class);
						startActivity(it);
						finish();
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
		setContentView(R.layout.activity_register2);
		
	    // This is the code from registerActivity1's successful sendSMS reply.
	    phone=getIntent().getStringExtra("phone");
	    code=getIntent().getStringExtra("code");		
		
		Button btnRegister=(Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		RelativeLayout btnBack=(RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnGet=(Button) findViewById(R.id.btnGet);
		btnGet.setOnClickListener(this);
		
		tvPhone=(TextView)findViewById(R.id.tvPhone);
		etPass=(EditText) findViewById(R.id.etPassword);		
		etCode=(EditText)findViewById(R.id.etCode);
		etNickname=(EditText) findViewById(R.id.etNickname);
		etLinkMan=(EditText) findViewById(R.id.etParent);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();		
		waitingBox.setVisibility(View.GONE);

		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("设置密码");
		
		// The prefix is only for display; requests send the phone as passed in.
		tvPhone.setText("+86 "+phone);
		// The countdown starts at once because step one has just sent a code.
		isStop=false;
		remainTime=120;
		showRemainTime();
        Message message = Message.obtain();
        message.what = REFRESH_TIME;
        timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
        btnGet.setEnabled(false);	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGet:
			if (!getThread_flag()){
				setThread_flag(true);
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();				
				// A resend uses the phone from the intent, not an editable field.
				params.put("phone",phone);	
				params.put("checkFlag", "0");
				params.put("platformId", MyHttpConnection.platformId);	
				con.post(this,MyHttpConnection.sendSMS, params, handler);
				if (waitingBox!=null){
					waitingBox.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.btnRegister:
			// Checks run in order: code present, code entered, code matches, time left, password,
			// nickname. When the countdown reaches zero, showRemainTime clears code, so the first
			// check reports the expiry.
			if (MyUtil.isEmpty(code)) {
				Toast.makeText(mContext, "请重新发送验证码。", Toast.LENGTH_SHORT)
						.show();
				break;
			}else if (MyUtil.isEmpty(etCode.getText().toString().trim())) {
				Toast.makeText(mContext, "请输入验证码。", Toast.LENGTH_SHORT)
						.show();
				break;
			}else if(!code.equals(etCode.getText().toString().trim())){
				Toast.makeText(mContext, "验证码错误。", Toast.LENGTH_SHORT)
				.show();
				break;	
			}else if(remainTime<=0){
				Toast.makeText(mContext, "验证码超时。", Toast.LENGTH_SHORT)
				.show();
				break;	
			}else if (MyUtil.isEmpty(etPass.getText().toString().trim())) {
				Toast.makeText(mContext, "请输入密码。", Toast.LENGTH_SHORT)
						.show();
				break;
			}else if (MyUtil.isEmpty(etNickname.getText().toString().trim())) {
				Toast.makeText(mContext, "请输入昵称。", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			if (!getThread_flag()){
				// If MyUtil rejects the referrer text, a confirm dialog asks first, and the prompt
				// states that a blank entry makes the account top-level. The request is sent only
				// if the user confirms, and return skips the direct path below.
				if(!MyUtil.isValid(etLinkMan.getText().toString().trim())){
					MyUtil.showQuestionView(mContext, "提示", "不填为顶级，是否确认提交？",
							"确认", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) { 			
									// The flag is set only when the user confirms, so it stays
									// false while the dialog is open.
									setThread_flag(true);
									MyHttpConnection con = new MyHttpConnection();
									RequestParams params = new RequestParams();				
									params.put("phone",phone);	
									params.put("nickname", etNickname.getText().toString().trim());
									params.put("pass", etPass.getText().toString().trim());
									params.put("suggest",etLinkMan.getText().toString().trim());
									params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
									params.put("platformId", MyHttpConnection.platformId);	
									// The outer instance is passed because this here refers to the
									// dialog listener.
									con.post(registerActivity2.this,MyHttpConnection.registerUser, params, handler);
									if (waitingBox!=null){
										waitingBox.setVisibility(View.VISIBLE);
									}										
								}
							}, null);					
					return;
				}
				// Same parameters as the dialog path, sent without asking.
				setThread_flag(true);
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();				
				params.put("phone",phone);	
				params.put("nickname", etNickname.getText().toString().trim());
				params.put("pass", etPass.getText().toString().trim());
				params.put("suggest",etLinkMan.getText().toString().trim());
				params.put("installId", MyUtil.readSecurePrefer(mContext, Macro.KEY_WSY_GETUI_CID));
				params.put("platformId", MyHttpConnection.platformId);	
				con.post(this,MyHttpConnection.registerUser, params, handler);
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
    /**
     * A positive value shows the seconds left; zero or less re-enables resend and clears code, so
     * registration asks for a new code.
     */
    private void showRemainTime() {    	
		if (remainTime>0){	
			btnGet.setText("短信验证("+remainTime+"s)");	
		}else{
			btnGet.setText("重新发送"); 
			btnGet.setEnabled(true);
			code="";
		}
    }
}
