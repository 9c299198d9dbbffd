/*
 * Holds one address record, filled either from a fastjson object by setPropertys or from a Parcel
 * through CREATOR, and written back to a Parcel by writeToParcel. The Parcel form is a fixed
 * sequence of three ints and five strings, so createFromParcel must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.elvorio.yunlong.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class AddressItem implements Parcelable {

	public int addressIdx = 0;
	public int defaultFlag = 0;
	public String detailAddress = "";
	public String userAddress = "";
	public String userEmail = "";
	public int userIdx = 0;
	public String userName = "";
	public String userPhone = "";

	/**
	 * Copies each of the eight keys through the MyUtil converters; a null obj leaves every field
	 * at its current value, which for a new object means 0 and empty strings.
	 */
	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.addressIdx = MyUtil.getIntFromObj(obj.get("addressIdx"));
			this.defaultFlag = MyUtil.getIntFromObj(obj.get("defaultFlag"));
			this.detailAddress = MyUtil.getStrFromObj(obj.get("detailAddress"));
			this.userAddress = MyUtil.getStrFromObj(obj.get("userAddress"));
			this.userEmail = MyUtil.getStrFromObj(obj.get("userEmail"));
			this.userIdx = MyUtil.getIntFromObj(obj.get("userIdx"));
			this.userName = MyUtil.getStrFromObj(obj.get("userName"));
			this.userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields back in writeToParcel's order (int, int, three strings, int, two strings);
	 * reordering either side shifts every later value.
	 */
	public static final Parcelable.Creator<AddressItem> CREATOR = new Parcelable.Creator<AddressItem>() {
		public AddressItem createFromParcel(Parcel source) {
			AddressItem info = new AddressItem();
			info.addressIdx = source.readInt();
			info.defaultFlag = source.readInt();
			info.detailAddress = source.readString();
			info.userAddress = source.readString();
			info.userEmail = source.readString();
			info.userIdx = source.readInt();
			info.userName = source.readString();
			info.userPhone = source.readString();
			return info;
		}

		public AddressItem[] newArray(int size) {
			return new AddressItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.addressIdx);
		dest.writeInt(this.defaultFlag);
		dest.writeString(this.detailAddress);
		dest.writeString(this.userAddress);
		dest.writeString(this.userEmail);
		dest.writeInt(this.userIdx);
		dest.writeString(this.userName);
		dest.writeString(this.userPhone);
	}

}
