/*
 * Holds one chat message, filled from four sources: a fastjson object for a one-to-one message
 * (setPropertys) or a group message (setPropertys2), or a database Cursor row for either
 * (setPropertysDB, setPropertysDB2). The group variants read senderName, take receiverIdx from the
 * groupIdx key or column, and set isGroup to 1; the others set it to 0. The instance can also
 * travel through a Parcel carrying thirteen fields, while isPlaying, beingUpload, isCheck and the
 * two ImageView references stay outside that form.
 */
package com.elvorio.yunlong.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class MessageItem implements Parcelable {

	public long Idx = 0;
	public long userIdx = 0;
	public long msgIdx = 0;
	public int fileType = 0;
	public long senderIdx = 0;
	public String senderName = "";
	public long receiverIdx = 0;
	public String content = "";
	public String extra = "";
	public String msgDate = "";
	public String localPath = "";
	public int isGroup = 0;
	/**
	 * played starts at 1 on a new object; both JSON loaders overwrite it with 0, while the cursor
	 * loaders take the stored column value.
	 */
	public int played = 1;
	public int beingUpload = 0;
	public int isPlaying = 0;
	public int isCheck = 0;
	public ImageView ivVoice = null;
	public ImageView ivOtherReadCheck = null;

	/**
	 * userIdx comes from myIdx, not from the JSON. Idx, senderName and localPath are not touched,
	 * so on a reused object they keep their earlier values.
	 */
	public void setPropertys(JSONObject obj, long myIdx) {
		if (obj != null) {
			this.userIdx = myIdx;
			this.msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
			this.fileType = MyUtil.getIntFromObj(obj.get("fileType"));
			this.senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
			this.receiverIdx = MyUtil.getLongFromObj(obj.get("receiverIdx"));
			this.content = MyUtil.getStrFromObj(obj.get("msgContent"));
			this.extra = MyUtil.getStrFromObj(obj.get("extra"));
			this.msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
			this.isGroup = 0;
			this.played = 0;
		}
	}

	public void setPropertys2(JSONObject obj, long myIdx) {
		if (obj != null) {
			this.userIdx = myIdx;
			this.msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
			this.fileType = MyUtil.getIntFromObj(obj.get("fileType"));
			this.senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
			this.senderName = MyUtil.getStrFromObj(obj.get("senderName"));
			// For a group message the receiver is the group: a JSON object with groupIdx 42 gives
			// receiverIdx 42 and isGroup 1.
			this.receiverIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
			this.content = MyUtil.getStrFromObj(obj.get("msgContent"));
			this.extra = MyUtil.getStrFromObj(obj.get("extra"));
			this.msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
			this.isGroup = 1;
			this.played = 0;
		}
	}

	/**
	 * The cursor must already sit on a row that has every named column, since getColumnIndex
	 * returns -1 for a missing name. senderName is not read here and stays as it was.
	 */
	public void setPropertysDB(Cursor cursor) {
		if (cursor != null) {
			this.Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
			this.userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
			this.msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
			this.fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
			this.senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
			this.receiverIdx = cursor.getLong(cursor
					.getColumnIndex("receiverIdx"));
			this.content = cursor.getString(cursor.getColumnIndex("content"));
			this.extra = cursor.getString(cursor.getColumnIndex("extra"));
			this.msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
			this.localPath = cursor
					.getString(cursor.getColumnIndex("localPath"));
			this.played = cursor.getInt(cursor.getColumnIndex("played"));
			this.isGroup = 0;
		}
	}

	public void setPropertysDB2(Cursor cursor) {
		if (cursor != null) {
			this.Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
			this.userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
			this.msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
			this.fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
			this.senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
			this.senderName = cursor
					.getString(cursor.getColumnIndex("senderName"));
			// Reads the groupIdx column into receiverIdx, the same slot setPropertysDB fills from
			// receiverIdx, so callers tell the two apart only by isGroup.
			this.receiverIdx = cursor.getLong(cursor.getColumnIndex("groupIdx"));
			this.content = cursor.getString(cursor.getColumnIndex("content"));
			this.extra = cursor.getString(cursor.getColumnIndex("extra"));
			this.msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
			this.localPath = cursor
					.getString(cursor.getColumnIndex("localPath"));
			this.played = cursor.getInt(cursor.getColumnIndex("played"));
			this.isGroup = 1;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads thirteen values in writeToParcel's order; fields outside the form come back at their
	 * declared defaults, so played is restored from the stream while isCheck returns to 0.
	 */
	public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
		public MessageItem createFromParcel(Parcel source) {
			MessageItem info = new MessageItem();
			info.Idx = source.readLong();
			info.userIdx = source.readLong();
			info.msgIdx = source.readLong();
			info.fileType = source.readInt();
			info.senderIdx = source.readLong();
			info.senderName = source.readString();
			info.receiverIdx = source.readLong();
			info.content = source.readString();
			info.extra = source.readString();
			info.msgDate = source.readString();
			info.localPath = source.readString();
			info.isGroup = source.readInt();
			info.played = source.readInt();
			return info;
		}

		public MessageItem[] newArray(int size) {
			return new MessageItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.Idx);
		dest.writeLong(this.userIdx);
		dest.writeLong(this.msgIdx);
		dest.writeInt(this.fileType);
		dest.writeLong(this.senderIdx);
		dest.writeString(this.senderName);
		dest.writeLong(this.receiverIdx);
		dest.writeString(this.content);
		dest.writeString(this.extra);
		dest.writeString(this.msgDate);
		dest.writeString(this.localPath);
		dest.writeInt(this.isGroup);
		dest.writeInt(this.played);
	}

}
