/*
 * Holds a menu entry with admin, menu, news and parent ids, a kind, a link flag and path, title,
 * content and extra text, plus an optional list of child entries in subMenu. setPropertys fills
 * the scalar fields from fastjson keys of the same names, and writeToParcel and CREATOR carry
 * those ten fields in a fixed order.
 */
package com.elvorio.yunlong.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PTMenuItem implements Parcelable {
	public long adminIdx = 0;
	public String content = "";
	public String extra = "";
	public int linkFlag = 0;
	public String linkPath = "";
	public long menuIdx = 0;
	public int menuKind = 0;
	public long newsIdx = 0;
	public long parentIdx = 0;
	public String title = "";
	/**
	 * subMenu is set neither by setPropertys nor by the Parcel code, so it stays null until other
	 * code assigns it, and a copy made through CREATOR has none.
	 */
	public ArrayList<PTMenuItem> subMenu;

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.adminIdx = MyUtil.getLongFromObj(obj.get("adminIdx"));
			this.content = MyUtil.getStrFromObj(obj.get("content"));
			this.extra = MyUtil.getStrFromObj(obj.get("extra"));
			this.linkFlag = MyUtil.getIntFromObj(obj.get("linkFlag"));
			this.linkPath = MyUtil.getStrFromObj(obj.get("linkPath"));
			this.menuIdx = MyUtil.getLongFromObj(obj.get("menuIdx"));
			this.menuKind = MyUtil.getIntFromObj(obj.get("menuKind"));
			this.newsIdx = MyUtil.getLongFromObj(obj.get("newsIdx"));
			this.parentIdx = MyUtil.getLongFromObj(obj.get("parentIdx"));
			this.title = MyUtil.getStrFromObj(obj.get("title"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads long, string, string, int, string, long, int, long, long, string, the exact sequence
	 * writeToParcel writes.
	 */
	public static final Parcelable.Creator<PTMenuItem> CREATOR = new Parcelable.Creator<PTMenuItem>() {
		public PTMenuItem createFromParcel(Parcel source) {
			PTMenuItem info = new PTMenuItem();
			info.adminIdx = source.readLong();
			info.content = source.readString();
			info.extra = source.readString();
			info.linkFlag = source.readInt();
			info.linkPath = source.readString();
			info.menuIdx = source.readLong();
			info.menuKind = source.readInt();
			info.newsIdx = source.readLong();
			info.parentIdx = source.readLong();
			info.title = source.readString();

			return info;
		}

		public PTMenuItem[] newArray(int size) {
			return new PTMenuItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.adminIdx);
		dest.writeString(this.content);
		dest.writeString(this.extra);
		dest.writeInt(this.linkFlag);
		dest.writeString(this.linkPath);
		dest.writeLong(this.menuIdx);
		dest.writeInt(this.menuKind);
		dest.writeLong(this.newsIdx);
		dest.writeLong(this.parentIdx);
		dest.writeString(this.title);
	}

}
