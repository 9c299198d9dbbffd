/*
 * Holds one conversation-list entry: the other party or group, the last message's type, content,
 * extra and date, a message count, a group flag and an onTop value. It is filled from a fastjson
 * object or a database Cursor row and carried through a Parcel as eleven fields in a fixed order.
 */
package com.elvorio.yunlong.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class NewsItem implements Parcelable {

	public long Idx = 0;
	public long userIdx = 0;
	public long targetIdx = 0;
	public int fileType = 0;
	public int msgCount = 0;
	public int isGroup = 0;
	public String name = "";
	public String content = "";
	public String extra = "";
	public String msgDate = "";
	public int onTop = 0;

	/**
	 * Idx and onTop are not set here, so they stay at their previous values; only setPropertysDB
	 * fills them.
	 */
	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			// The JSON's receiverIdx becomes userIdx and its senderIdx becomes targetIdx, so
			// userIdx holds the receiver and targetIdx the sender.
			this.userIdx = MyUtil.getLongFromObj(obj.get("receiverIdx"));
			this.targetIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
			this.fileType = MyUtil.getIntFromObj(obj.get("fileType"));
			this.msgCount = MyUtil.getIntFromObj(obj.get("msgCount"));
			this.isGroup = MyUtil.getIntFromObj(obj.get("isGroup"));
			// name depends on the isGroup value read just above: 0 takes userName, and any other
			// value, such as 1 or 2, takes groupName.
			if (this.isGroup == 0) {
				this.name = MyUtil.getStrFromObj(obj.get("userName"));
			} else {
				this.name = MyUtil.getStrFromObj(obj.get("groupName"));
			}
			this.content = MyUtil.getStrFromObj(obj.get("msgContent"));
			this.extra = MyUtil.getStrFromObj(obj.get("extra"));
			this.msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
		}
	}

	/**
	 * Cursor columns match the field names one for one, and the row must hold all eleven; name
	 * comes straight from its column, with no isGroup choice.
	 */
	public void setPropertysDB(Cursor cursor) {
		if (cursor != null) {
			this.Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
			this.userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
			this.targetIdx = cursor.getLong(cursor.getColumnIndex("targetIdx"));
			this.fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
			this.msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
			this.isGroup = cursor.getInt(cursor.getColumnIndex("isGroup"));
			this.name = cursor.getString(cursor.getColumnIndex("name"));
			this.content = cursor.getString(cursor.getColumnIndex("content"));
			this.extra = cursor.getString(cursor.getColumnIndex("extra"));
			this.msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
			this.onTop = cursor.getInt(cursor.getColumnIndex("onTop"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
		public NewsItem createFromParcel(Parcel source) {
			NewsItem info = new NewsItem();
			info.Idx = source.readLong();
			info.userIdx = source.readLong();
			info.targetIdx = source.readLong();
			info.fileType = source.readInt();
			info.msgCount = source.readInt();
			info.isGroup = source.readInt();
			info.name = source.readString();
			info.content = source.readString();
			info.extra = source.readString();
			info.msgDate = source.readString();
			info.onTop = source.readInt();
			return info;
		}

		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.Idx);
		dest.writeLong(this.userIdx);
		dest.writeLong(this.targetIdx);
		dest.writeInt(this.fileType);
		dest.writeInt(this.msgCount);
		dest.writeInt(this.isGroup);
		dest.writeString(this.name);
		dest.writeString(this.content);
		dest.writeString(this.extra);
		dest.writeString(this.msgDate);
		dest.writeInt(this.onTop);
	}

}
