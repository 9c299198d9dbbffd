/*
 * Holds a help entry as an int logIdx and a title, filled from fastjson keys of those names or
 * carried through a Parcel as an int followed by a string.
 */
package com.elvorio.yunlong.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class HelpItem implements Parcelable {

	public int logIdx = 0;
	public String title = "";

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.logIdx = MyUtil.getIntFromObj(obj.get("logIdx"));
			this.title = MyUtil.getStrFromObj(obj.get("title"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads logIdx before title, matching writeToParcel; swapping them would misread the stream.
	 */
	public static final Parcelable.Creator<HelpItem> CREATOR = new Parcelable.Creator<HelpItem>() {
		public HelpItem createFromParcel(Parcel source) {
			HelpItem info = new HelpItem();
			info.logIdx = source.readInt();
			info.title = source.readString();
			return info;
		}

		public HelpItem[] newArray(int size) {
			return new HelpItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.logIdx);
		dest.writeString(this.title);
	}

}
