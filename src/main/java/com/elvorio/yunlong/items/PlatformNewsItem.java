/*
 * Holds one article entry of the kind PlatformMsgItem collects in arrNews, loaded from a server
 * JSON object or from a local database row. Both loaders overwrite only the fields they read and
 * ignore a null source. Every field travels through the parcel in one fixed order, so
 * writeToParcel and CREATOR must stay in step.
 */
package com.elvorio.yunlong.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class PlatformNewsItem implements Parcelable {
	public long Idx = 0L;
	public long userIdx = 0L;

	public long newsIdx = 0L;
	public long subIdx = 0L;
	public int mainFlag = 0;
	public int linkFlag = 0;
	public String title = "";
	public String content = "";
	public String imagePath = "";
	public String linkPath = "";
	public String makeName = "";
	public String makeDate = "";
	/**
	 * Filled only by setPropertysDB. The JSON loader leaves it unchanged.
	 */
	public long parentIdx = 0L;

	/**
	 * Copies article fields from a JSON object whose keys match the field names one to one.
	 * userIdx comes from the caller. Idx and parentIdx are not read here, so they keep whatever
	 * they held, 0 on a new item.
	 */
	public void setPropertys(JSONObject item, long userIdx) {
		if (item != null) {
			this.userIdx = userIdx;
			this.newsIdx = MyUtil.getLongFromObj(item.get("newsIdx"));
			this.subIdx = MyUtil.getLongFromObj(item.get("subIdx"));
			this.mainFlag = MyUtil.getIntFromObj(item.get("mainFlag"));
			this.linkFlag = MyUtil.getIntFromObj(item.get("linkFlag"));
			this.title = MyUtil.getStrFromObj(item.get("title"));
			this.content = MyUtil.getStrFromObj(item.get("content"));
			this.imagePath = MyUtil.getStrFromObj(item.get("imagePath"));
			this.linkPath = MyUtil.getStrFromObj(item.get("linkPath"));
			this.makeName = MyUtil.getStrFromObj(item.get("makeName"));
			this.makeDate = MyUtil.getStrFromObj(item.get("makeDate"));
		}
	}

	/**
	 * Unlike the JSON loader, this also reads Idx and parentIdx. It reads only the cursor's
	 * current row, which the caller must position first, and each named column must exist in the
	 * query.
	 */
	public void setPropertysDB(Cursor c) {
		if (c != null) {
			this.Idx = c.getLong(c.getColumnIndex("Idx"));
			this.userIdx = c.getLong(c.getColumnIndex("userIdx"));
			this.newsIdx = c.getLong(c.getColumnIndex("newsIdx"));
			this.subIdx = c.getLong(c.getColumnIndex("subIdx"));
			this.mainFlag = c.getInt(c.getColumnIndex("mainFlag"));
			this.linkFlag = c.getInt(c.getColumnIndex("linkFlag"));
			this.title = c.getString(c.getColumnIndex("title"));
			this.content = c.getString(c.getColumnIndex("content"));
			this.imagePath = c.getString(c.getColumnIndex("imagePath"));
			this.linkPath = c.getString(c.getColumnIndex("linkPath"));
			this.makeName = c.getString(c.getColumnIndex("makeName"));
			this.makeDate = c.getString(c.getColumnIndex("makeDate"));
			this.parentIdx = c.getLong(c.getColumnIndex("parentIdx"));
		}
	}

	/**
	 * CREATOR uses this empty constructor to create the item and then sets the fields from the
	 * parcel.
	 */
	public PlatformNewsItem() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes thirteen values in order: four longs, two ints, six strings, then parentIdx.
	 * createFromParcel must read them back in exactly this sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Idx);
		dest.writeLong(userIdx);
		dest.writeLong(newsIdx);
		dest.writeLong(subIdx);
		dest.writeInt(mainFlag);
		dest.writeInt(linkFlag);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(imagePath);
		dest.writeString(linkPath);
		dest.writeString(makeName);
		dest.writeString(makeDate);
		dest.writeLong(parentIdx);
	}

	/**
	 * Mirrors writeToParcel step for step. Reading a string where an int was written would shift
	 * every later field out of place.
	 */
	public static final Parcelable.Creator<PlatformNewsItem> CREATOR = new Parcelable.Creator<PlatformNewsItem>() {
		public PlatformNewsItem createFromParcel(Parcel in) {
			PlatformNewsItem item = new PlatformNewsItem();
			item.Idx = in.readLong();
			item.userIdx = in.readLong();
			item.newsIdx = in.readLong();
			item.subIdx = in.readLong();
			item.mainFlag = in.readInt();
			item.linkFlag = in.readInt();
			item.title = in.readString();
			item.content = in.readString();
			item.imagePath = in.readString();
			item.linkPath = in.readString();
			item.makeName = in.readString();
			item.makeDate = in.readString();
			item.parentIdx = in.readLong();
			return item;
		}

		public PlatformNewsItem[] newArray(int size) {
			return new PlatformNewsItem[size];
		}
	};
}
