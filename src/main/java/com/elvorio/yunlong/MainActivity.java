/*
 * Hosts two tab pages and two header buttons, and watches for a forced logout. onCreate registers
 * this activity in the application object and registers a receiver for ForceLogout. onClick opens
 * either the contact picker for a result or the group creation screen. onActivityResult turns the
 * picked contact into a one-to-one NewsItem and opens the chat, and onDestroy undoes the receiver
 * and the global reference.
 */
package com.elvorio.yunlong;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.elvorio.yunlong.items.Macro;
import com.elvorio.yunlong.items.NewsItem;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

/**
 * Main screen after login or registration: hosts the messages tab (xiaoxiActivity) and the me tab
 * (wodeActivity), and leads to the contact picker and to group creation. It is
 * MyGlobal.mainActivity while it lives; on ForceLogout it logs the user out to the login buttons.
 */
public class MainActivity extends TabActivity implements View.OnClickListener {
	Context mContext;
	MyGlobal myglobal=null;
	MyBroadcastReceiver myReceiver;

	/**
	 * Request code of the contact picker; onActivityResult reacts only to this code.
	 */
	static final int REQ_SELECT_ONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		myglobal=(MyGlobal) getApplicationContext();
		mContext=this;
		// onDestroy clears this only if it still points here, so a newer MainActivity keeps its
		// own reference.
		myglobal.mainActivity=this;

		TabHost tabHost=getTabHost();
		tabHost.addTab(tabHost.newTabSpec("xiaoxi").setIndicator("消息")
				.setContent(new Intent(this, xiaoxiActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("wode").setIndicator("我的")
				.setContent(new Intent(this, wodeActivity.class)));

		findViewById(R.id.btnContacts).setOnClickListener(this);
		findViewById(R.id.btnCreateGroup).setOnClickListener(this);

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Macro.ForceLogout);
		myReceiver = new MyBroadcastReceiver();
		// Registered here and unregistered in onDestroy; both halves must stay paired.
		registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnContacts:
			it=new Intent(mContext, selectMemberActivity.class);
			it.putExtra("call_type", selectMemberActivity.TYPE_SELECT_ONE);
			startActivityForResult(it, REQ_SELECT_ONE);
			break;
		case R.id.btnCreateGroup:
			it=new Intent(mContext, createGroupActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one returning no data, opens nothing.
		if(requestCode==REQ_SELECT_ONE && resultCode==RESULT_OK && data!=null){
			// one-to-one conversation with the picked friend
			NewsItem item=new NewsItem();
			item.isGroup=0;
			item.userIdx=myglobal.user.getUserIdx();
			// The picker returns the friend's id as a string, which is converted here to the long
			// targetIdx.
			item.targetIdx=MyUtil.getLongFromString(data.getStringExtra("userIdx"));
			item.name=data.getStringExtra("userName");
			Intent it=new Intent(mContext, chattingActivity.class);
			it.putExtra("sel_item", item);
			startActivity(it);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the tabs leave the back key to this host
		if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Finishing the host also ends both tab pages it contains.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if(myReceiver!=null) unregisterReceiver(myReceiver);
		// Checked first because another MainActivity may have replaced the reference since this
		// one was created.
		if(myglobal.mainActivity==this) myglobal.mainActivity=null;
		super.onDestroy();
	}

	//自定义广播接收器
	public class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent!=null && intent.getAction()!=null){
				if(intent.getAction().equals(Macro.ForceLogout))
				{
					//强制下线，回到登录按钮
					myglobal.user.recycle();
					// The recycled user is written back before leaving, so the saved state matches
					// the logged-out one.
					MyUtil.saveUserInfo(mContext);
					Toast.makeText(mContext, "您的账号已在其他设备登录，请重新登录。", Toast.LENGTH_SHORT).show();
					Intent it=new Intent(mContext, splashActivity.class);
					// call_type 1 tells the splash screen which mode to open in.
					it.putExtra("call_type", 1);
					startActivity(it);
					// Finishing runs onDestroy, which unregisters this receiver and clears
					// mainActivity.
					finish();
				}
			}
		}
	}
}
