/*
 * Holds one platform message, fills it from a server JSON object or from a local database row, and
 * passes it between Android components as a Parcelable. Each loader overwrites only the fields it
 * reads, and a null source leaves the item unchanged. The view references, the article list and
 * the upload and playing flags are kept in memory only and are not written to the parcel.
 */
package com.elvorio.yunlong.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PlatformMsgItem implements Parcelable {
	
	public long Idx = 0L; // 本地索引
	public long userIdx = 0L; // 本用户索引
	public long msgIdx = 0L; // 消息索引
	public int fileType = 0; // 文件类型
	public long senderIdx = 0L; // 发送者索引
	public long platformIdx = 0L; // 平台索引
	public String content = ""; // 消息内容
	public String extra = ""; // 额外数据
	public String msgDate = ""; // 消息日期
	public String localPath = ""; // 文件的本地路径
	/**
	 * Defaults to 1, but setPropertys sets it to 0 for messages built from JSON, and
	 * setPropertysDB takes the stored column value.
	 */
	public int played = 1; // 是否播放
	/**
	 * This field and the ones below it are not written by writeToParcel, so an item rebuilt from a
	 * parcel holds the defaults: 0, or null for the views and arrNews.
	 */
	public int beingUpload = 0; // 正在上传
	public int isPlaying = 0; // 播放状态 (0=stop; 1=playing)
	public ImageView ivVoice = null; // 在该view中显示消息
	public ImageView ivOtherReadCheck = null; // 在该view中显示勾勾(如果已读)
	public ArrayList<PlatformNewsItem> arrNews = null; // 文章集

	/**
	 * Copies server fields from a JSON object, where the server's msgContent key goes into
	 * content. userIdx comes from the caller, not from the JSON. Idx and localPath are not read
	 * here, so they keep their current values.
	 */
	public void setPropertys(JSONObject item, long userIdx) {
		if (item != null) {
			this.userIdx = userIdx;
			msgIdx = MyUtil.getLongFromObj(item.get("msgIdx"));
			fileType = MyUtil.getIntFromObj(item.get("fileType"));
			senderIdx = MyUtil.getLongFromObj(item.get("senderIdx"));
			platformIdx = MyUtil.getLongFromObj(item.get("platformIdx"));
			content = MyUtil.getStrFromObj(item.get("msgContent"));
			extra = MyUtil.getStrFromObj(item.get("extra"));
			msgDate = MyUtil.getStrFromObj(item.get("msgDate"));
			// A newly received message is marked not played. This overrides the field's default of
			// 1.
			played = 0;
		}
	}

	/**
	 * Reads only the cursor's current row, so the caller must position the cursor first. Every
	 * named column must be present in the query.
	 */
	public void setPropertysDB(Cursor c) {
		if (c != null) {
			Idx = c.getLong(c.getColumnIndex("Idx"));
			this.userIdx = c.getLong(c.getColumnIndex("userIdx"));
			msgIdx = c.getLong(c.getColumnIndex("msgIdx"));
			fileType = c.getInt(c.getColumnIndex("fileType"));
			senderIdx = c.getLong(c.getColumnIndex("senderIdx"));
			content = c.getString(c.getColumnIndex("content"));
			extra = c.getString(c.getColumnIndex("extra"));
			msgDate = c.getString(c.getColumnIndex("msgDate"));
			localPath = c.getString(c.getColumnIndex("localPath"));
			played = c.getInt(c.getColumnIndex("played"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Values are written in the same order that createFromParcel reads them. A field added or
	 * moved here must be changed the same way there, or each later value is read into the wrong
	 * field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Idx);
		dest.writeLong(userIdx);
		dest.writeLong(msgIdx);
		dest.writeInt(fileType);
		dest.writeLong(senderIdx);
		dest.writeLong(platformIdx);
		dest.writeString(content);
		dest.writeString(extra);
		dest.writeString(msgDate);
		dest.writeString(localPath);
		dest.writeInt(played);
	}

	/**
	 * Rebuilds an item by reading the parcel in the order writeToParcel wrote it. Any field not in
	 * the parcel keeps its default.
	 */
	public static final Parcelable.Creator<PlatformMsgItem> CREATOR = new Parcelable.Creator<PlatformMsgItem>() {
		public PlatformMsgItem createFromParcel(Parcel in) {
			PlatformMsgItem item = new PlatformMsgItem();
			item.Idx = in.readLong();
			item.userIdx = in.readLong();
			item.msgIdx = in.readLong();
			item.fileType = in.readInt();
			item.senderIdx = in.readLong();
			item.platformIdx = in.readLong();
			item.content = in.readString();
			item.extra = in.readString();
			item.msgDate = in.readString();
			item.localPath = in.readString();
			item.played = in.readInt();
			return item;
		}

		public PlatformMsgItem[] newArray(int size) {
			return new PlatformMsgItem[size];
		}
	};
}
