package com.elvorio.yunlong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvorio.yunlong.items.NewsItem;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

/**
 * Target of the push notifications (PushIgtReceiver puts the conversation as the Parcelable extra
 * "item", null for platform messages). Opens that chat, or else the main screen when a user is
 * logged in and the splash screen otherwise, then closes. It has no layout.
 */
public class notifyActionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyGlobal myglobal=(MyGlobal) getApplicationContext();

		NewsItem item=getIntent().getParcelableExtra("item");
		Intent it;
		if(item!=null){
			it=new Intent(this, chattingActivity.class);
			it.putExtra("sel_item", item);
		}else if(!MyUtil.isEmpty(myglobal.user.getUserToken())){
			it=new Intent(this, MainActivity.class);
			// a main screen already open is brought forward, not started twice
			it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}else{
			it=new Intent(this, splashActivity.class);
		}
		startActivity(it);
		finish();
	}
}
