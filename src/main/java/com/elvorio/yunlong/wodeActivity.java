/*
 * Profile screen that shows the signed-in user's portrait, name, address and signature and leads
 * to account pages. initView binds the views and click listeners once in onCreate. initData fills
 * the views from myglobal.user on every onResume, so changes made in modifyInfoActivity show on
 * return. The llAddress, llDingdan, llHuiyuan and llPaypwd rows each open webviewActivity on a
 * link_url page, passing the same query: encrypted customer and user ids, the third-party openid
 * twice, and MD5Util.MD5 of the password in lower case.
 */
package com.elvorio.yunlong;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class wodeActivity extends MyBaseActivity2 {
	TextView tvHuiyuanTip;
	TextView tvDingdanTip;
	TextView tvLoc;//地址
	TextView tvSign;//个性签名
	TextView tvName;//昵称
	RoundedImageView iv_photo;//头像
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (null != mContext) {
				if (state != 1) {
					try {
						@SuppressWarnings("unused")
						JSONObject result = JSON.parseObject(response);
					} catch (Exception e) {
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode);
		initView();
	}

	/**
	 * setOnClickListener(this) compiles only because this activity is a View.OnClickListener;
	 * every click lands in onClick below.
	 */
	void initView() {
		iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
		tvName = (TextView) findViewById(R.id.tvName);
		tvLoc = (TextView) findViewById(R.id.tvLoc);
		tvSign = (TextView) findViewById(R.id.tvSign);
		tvDingdanTip = (TextView) findViewById(R.id.tvDingdanTip);
		tvHuiyuanTip = (TextView) findViewById(R.id.tvHuiyuanTip);
		
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.llAddress).setOnClickListener(this);
		findViewById(R.id.llPaypwd).setOnClickListener(this);
		findViewById(R.id.llDingdan).setOnClickListener(this);
		findViewById(R.id.llHuiyuan).setOnClickListener(this);
		findViewById(R.id.ivEdit).setOnClickListener(this);
	}
	/**
	 * Runs on every onResume rather than once, so edits to myglobal.user made on other screens
	 * appear when the user comes back.
	 */
	void initData(){
		if (null != mContext) {
			// 加载头像
			showImageByLoader(
					MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(),
							0, true, (int) getResources().getDimension(R.dimen.potraitSize), (int) getResources().getDimension(R.dimen.potraitSize)),
					iv_photo, optionsPortrait, 0);
			// The portrait's click listener is attached here, so it exists only after the first
			// resume; it opens the same screen as ivEdit.
			iv_photo.setOnClickListener(this);
			// Falls back to the phone number when the user name is empty.
			tvName.setText(MyUtil.isEmpty(myglobal.user
					.getUserName()) ? myglobal.user.getUserPhone() : myglobal.user
					.getUserName());
			tvLoc.setText(myglobal.user.getUserAddress());
			// Without a valid signature the view is GONE, not INVISIBLE, so the layout closes the
			// gap.
			if(MyUtil.isValid(myglobal.user.getUserSign())){
				tvSign.setVisibility(View.VISIBLE);
				tvSign.setText(myglobal.user.getUserSign());
			}else{
				tvSign.setVisibility(View.GONE);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llAddress:
			Intent it = new Intent(mContext, webviewActivity.class);
			String linkPath = MyHttpConnection.link_url + "my_address.php";
			// Only the address page gets "a_type=-1" in front of the shared parameters.
			String para = "a_type=-1&customer_id="+MyUtil.passport_encrypt("")+"&user_id="+MyUtil.passport_encrypt(""+myglobal.user.getThird_userIdx())+"&openid="+myglobal.user.getThird_weixin_openid()+"&fromuser="+myglobal.user.getThird_weixin_openid()+"&password="+MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			// link_url + "my_address.php" has no "?" unless link_url already carries a query, so
			// the parameters usually start with "?" and otherwise join with "&".
			if(linkPath.contains("?")){
				linkPath += "&"+ para;
			}else{
				linkPath += "?"+ para;
			}
			it.putExtra("page_url",linkPath );
			startActivity(it);
			break;

		case R.id.iv_photo:
		case R.id.ivEdit:
			it = new Intent(mContext,
					modifyInfoActivity.class);
			startActivity(it);
			break;
		case R.id.loOption:
			it = new Intent(mContext,
					settingActivity.class);
			startActivity(it);
			break;
		case R.id.llDingdan:
			it = new Intent(mContext, webviewActivity.class);
			linkPath = MyHttpConnection.link_url + "orderlist_new.php";
			para = "customer_id="+MyUtil.passport_encrypt("")+"&user_id="+MyUtil.passport_encrypt(""+myglobal.user.getThird_userIdx())+"&openid="+myglobal.user.getThird_weixin_openid()+"&fromuser="+myglobal.user.getThird_weixin_openid()+"&password="+MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			if(linkPath.contains("?")){
				linkPath += "&"+ para;
			}else{
				linkPath += "?"+ para;
			}
			it.putExtra("page_url",linkPath );
			startActivity(it);
			break;
		case R.id.llHuiyuan:
			it = new Intent(mContext, webviewActivity.class);
			linkPath = MyHttpConnection.link_url + "personal_center.php";
			para = "customer_id="+MyUtil.passport_encrypt("")+"&user_id="+MyUtil.passport_encrypt(""+myglobal.user.getThird_userIdx())+"&openid="+myglobal.user.getThird_weixin_openid()+"&fromuser="+myglobal.user.getThird_weixin_openid()+"&password="+MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			if (linkPath.contains("?")) {
				linkPath += "&" + para;
			} else {
				linkPath += "?" + para;
			}
			it.putExtra("page_url", linkPath);
			startActivity(it);
			break;
		case R.id.llPaypwd:
			it = new Intent(mContext, webviewActivity.class);
			linkPath = MyHttpConnection.link_url + "modify_password.php";
			para = "customer_id="+MyUtil.passport_encrypt("")+"&user_id="+MyUtil.passport_encrypt(""+myglobal.user.getThird_userIdx())+"&openid="+myglobal.user.getThird_weixin_openid()+"&fromuser="+myglobal.user.getThird_weixin_openid()+"&password="+MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			if(linkPath.contains("?")){
				linkPath += "&"+ para;
			}else{
				linkPath += "?"+ para;
			}
			it.putExtra("page_url",linkPath );
			startActivity(it);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For a back key press, super is skipped and false is returned, so the base class's back
		// handling does not start from this method; all other keys go to the base class.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
