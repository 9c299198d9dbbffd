/*
 * Holds one user's profile, token and third_ account fields behind getters and setters, filled
 * from a server JSON object or from a local database row. Both loaders finish by putting the phone
 * number in place of the name when MyUtil.isValid rejects the name. Callers can therefore read
 * userName without checking it themselves. recycle clears the fields in place so the same object
 * can be loaded again.
 */
package com.elvorio.yunlong.items;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class UserItem {
	/**
	 * In JSON this value arrives under the actionIndex key, not userIdx.
	 */
	private long userIdx = 0L;
	private String noFriendIdx = "";
	private String userAddress = "";
	/**
	 * From JSON this comes from the parentPhone key. From the database it comes from the userCode
	 * column.
	 */
	private String parentPhone = "";
	private String userName = "";
	private String userPhone = "";
	/**
	 * Only setUserPassword and setPropertysDB set this, because the JSON loader reads no password
	 * key.
	 */
	private String userPassword = "";
	private String userSign = "";
	private String userToken = "";
	private int security = 0;
	private String weixin = "";
	private String weixinQR = "";

	private long third_userIdx = 0L;
	private String third_weixin_openid = "";

	public long getUserIdx() {
		return userIdx;
	}
	
	public void setUserIdx(long i) {
		userIdx = i;
	}
	
	public String getNoFriendIdx() {
		return noFriendIdx;
	}

	public void setNoFriendIdx(String s) {
		noFriendIdx = s;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String s) {
		userAddress = s;
	}

	public String getParentPhone() {
		return parentPhone;
	}

	public void setParentPhone(String s) {
		parentPhone = s;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String s) {
		userName = s;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String s) {
		userPhone = s;
	}
	
	public String getUserSign() {
		return userSign;
	}

	public void setUserSign(String s) {
		userSign = s;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String s) {
		userToken = s;
	}
	
	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String s) {
		userPassword = s;
	}
	
	public int getSecurity() {
		return security;
	}

	public void setSecurity(int s) {
		security = s;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String s) {
		weixin = s;
	}

	public String getWeixinQR() {
		return weixinQR;
	}

	public void setWeixinQR(String s) {
		weixinQR = s;
	}

	public long getThird_userIdx() {
		return third_userIdx;
	}

	public void setThird_userIdx(long s) {
		third_userIdx = s;
	}

	public String getThird_weixin_openid() {
		return third_weixin_openid;
	}

	public void setThird_weixin_openid(String s) {
		third_weixin_openid = s;
	}

	/**
	 * Loads profile fields through MyUtil converters. The id is taken from the actionIndex key. A
	 * null object changes nothing, and userPassword keeps its current value.
	 */
	public void setPropertys(JSONObject item) {
		if (item != null) {
			setUserIdx(MyUtil.getLongFromObj(item.get("actionIndex")));
			setNoFriendIdx(MyUtil.getStringFromObj(item.get("noFriendIdx")));
			setUserAddress(MyUtil.getStringFromObj(item.get("userAddress")));
			setParentPhone(MyUtil.getStringFromObj(item.get("parentPhone")));
			setUserName(MyUtil.getStringFromObj(item.get("userName")));
			setUserPhone(MyUtil.getStringFromObj(item.get("userPhone")));
			setUserSign(MyUtil.getStringFromObj(item.get("userSign")));
			setUserToken(MyUtil.getStringFromObj(item.get("userToken")));
			setSecurity(MyUtil.getIntFromObj(item.get("security")));
			setWeixin(MyUtil.getStringFromObj(item.get("weixin")));
			setWeixinQR(MyUtil.getStringFromObj(item.get("weixinQR")));

			setThird_userIdx(MyUtil.getLongFromObj(item.get("third_userIdx")));
			setThird_weixin_openid(MyUtil.getStringFromObj(item.get("third_weixin_openid")));

			// This runs after setUserPhone, so the fallback uses the phone just loaded. For
			// example, if the name fails isValid and the phone is P, userName becomes P. The field
			// is assigned directly, without the setter.
			if(!MyUtil.isValid(userName))
				userName = userPhone;
		}
	}

	/**
	 * Reads only the cursor's current row, which the caller must position first, and every named
	 * column must be in the query. Unlike the JSON loader, this one also loads userPassword and
	 * fills parentPhone from the userCode column.
	 */
	public void setPropertysDB(Cursor c) {
		if (c != null) {
			setUserIdx(c.getLong(c.getColumnIndex("userIdx")));
			setUserName(c.getString(c.getColumnIndex("userName")));
			setUserPhone(c.getString(c.getColumnIndex("userPhone")));
			setUserSign(c.getString(c.getColumnIndex("userSign")));
			setUserToken(c.getString(c.getColumnIndex("userToken")));
			setNoFriendIdx(c.getString(c.getColumnIndex("noFriendIdx")));
			setUserAddress(c.getString(c.getColumnIndex("userAddress")));
			setUserPassword(c.getString(c.getColumnIndex("userPassword")));
			setParentPhone(c.getString(c.getColumnIndex("userCode")));
			setSecurity(c.getInt(c.getColumnIndex("security")));
			setWeixin(c.getString(c.getColumnIndex("weixin")));
			setWeixinQR(c.getString(c.getColumnIndex("weixinQR")));
			setThird_userIdx(c.getLong(c.getColumnIndex("third_userIdx")));
			setThird_weixin_openid(c.getString(c
					.getColumnIndex("third_weixin_openid")));
			
			// Applies the same name fallback as the JSON loader. It must stay after the userPhone
			// read so that it copies the value from this row.
			if(!MyUtil.isValid(userName))
				userName = userPhone;
		}
	}

	/**
	 * Overwrites the fields on this same object rather than creating a new one, so every holder of
	 * this reference sees the cleared values. Afterwards either loader can fill it again.
	 */
	public void recycle() {
		userIdx = 0L;
		noFriendIdx = "";
		userAddress = "";
		parentPhone = "";
		userName = "";
		userSign = "";
		userToken = "";
		weixin = "";
		weixinQR = "";
		security = 1;
		third_userIdx = 0L;
		third_weixin_openid = "";
	}
}
