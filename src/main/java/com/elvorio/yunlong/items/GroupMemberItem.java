/*
 * Holds one group member's id, name, address and phone, copied from the matching fastjson keys by
 * setPropertys or restored from a Parcel. writeToParcel emits one long then three strings, and
 * createFromParcel reads the same sequence.
 */
package com.elvorio.yunlong.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class GroupMemberItem implements Parcelable {

	public long userIdx = 0;
	public String userName = "";
	public String userAddress = "";
	public String userPhone = "";

	/**
	 * userIdx goes through the long converter, unlike AddressItem, which stores its userIdx as an
	 * int.
	 */
	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
			this.userName = MyUtil.getStrFromObj(obj.get("userName"));
			this.userAddress = MyUtil.getStrFromObj(obj.get("userAddress"));
			this.userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any field added here must be read at the same position where writeToParcel writes it.
	 */
	public static final Parcelable.Creator<GroupMemberItem> CREATOR = new Parcelable.Creator<GroupMemberItem>() {
		public GroupMemberItem createFromParcel(Parcel source) {
			GroupMemberItem info = new GroupMemberItem();
			info.userIdx = source.readLong();
			info.userName = source.readString();
			info.userAddress = source.readString();
			info.userPhone = source.readString();
			return info;
		}

		public GroupMemberItem[] newArray(int size) {
			return new GroupMemberItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.userIdx);
		dest.writeString(this.userName);
		dest.writeString(this.userAddress);
		dest.writeString(this.userPhone);
	}

}
