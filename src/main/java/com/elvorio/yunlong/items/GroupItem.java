/*
 * Holds a group record of three long ids, a name and a creation-time string, filled from fastjson
 * keys of the same names or from a Parcel. The Parcel form is long, long, string, string, long,
 * and CREATOR reads it in that exact order.
 */
package com.elvorio.yunlong.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class GroupItem implements Parcelable {

	public long contIdx = 0;
	public long groupIdx = 0;
	public String groupName = "";
	public String makeTime = "";
	public long userIdx = 0;

	/**
	 * A null obj leaves all fields as they were; makeTime is kept as the string the JSON gives,
	 * with no date parsing.
	 */
	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.contIdx = MyUtil.getLongFromObj(obj.get("contIdx"));
			this.groupIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
			this.groupName = MyUtil.getStrFromObj(obj.get("groupName"));
			this.makeTime = MyUtil.getStrFromObj(obj.get("makeTime"));
			this.userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() {
		public GroupItem createFromParcel(Parcel source) {
			GroupItem info = new GroupItem();
			info.contIdx = source.readLong();
			info.groupIdx = source.readLong();
			info.groupName = source.readString();
			info.makeTime = source.readString();
			info.userIdx = source.readLong();
			return info;
		}

		public GroupItem[] newArray(int size) {
			return new GroupItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.contIdx);
		dest.writeLong(this.groupIdx);
		dest.writeString(this.groupName);
		dest.writeString(this.makeTime);
		dest.writeLong(this.userIdx);
	}

}
