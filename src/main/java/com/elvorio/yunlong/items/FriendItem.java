/*
 * Holds a contact record built from a fastjson object or from a Parcel. setPropertys maps JSON
 * keys onto fields, taking userEnName from the upper-cased "pinyin" value. When the name fails
 * MyUtil.isValid, it falls back to the phone number. writeToParcel and CREATOR carry nine fields
 * in matching order, and isParent, isCheck and ivCheck are not part of that form.
 */
package com.elvorio.yunlong.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class FriendItem implements Parcelable {

	public String patName = "";
	public String parentPhone = "";
	public long userIdx = 0;
	public String userName = "";
	public String title = "";
	public String userPhone = "";
	public String userSign = "";
	public int isNew = 0;
	public String userEnName = "";
	/**
	 * isParent, isCheck and ivCheck are set only by code outside this class; a copy made through
	 * CREATOR starts them at false, 0 and null.
	 */
	public boolean isParent = false;
	public int isCheck = 0;
	public ImageView ivCheck = null;

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.patName = MyUtil.getStrFromObj(obj.get("patName"));
			this.userEnName = MyUtil.getStrFromObj(obj.get("pinyin")).toUpperCase();
			this.parentPhone = MyUtil.getStrFromObj(obj.get("parentPhone"));
			this.userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
			this.title = MyUtil.getStrFromObj(obj.get("title"));
			this.userName = MyUtil.getStrFromObj(obj.get("userName"));
			this.userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
			this.userSign = MyUtil.getStrFromObj(obj.get("userSign"));
			this.isNew = MyUtil.getIntFromObj(obj.get("is_new"));
			// Runs after userPhone is read, so the fallback copies the phone just parsed from this
			// same obj.
			if (!MyUtil.isValid(this.userName)) {
				this.userName = this.userPhone;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FriendItem> CREATOR = new Parcelable.Creator<FriendItem>() {
		public FriendItem createFromParcel(Parcel source) {
			FriendItem info = new FriendItem();
			info.patName = source.readString();
			info.parentPhone = source.readString();
			info.userIdx = source.readLong();
			info.userName = source.readString();
			info.title = source.readString();
			info.userPhone = source.readString();
			info.userSign = source.readString();
			// userEnName comes before isNew here although setPropertys fills them in the other
			// order; only the match with writeToParcel matters.
			info.userEnName = source.readString();
			info.isNew = source.readInt();
			return info;
		}

		public FriendItem[] newArray(int size) {
			return new FriendItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.patName);
		dest.writeString(this.parentPhone);
		dest.writeLong(this.userIdx);
		dest.writeString(this.userName);
		dest.writeString(this.title);
		dest.writeString(this.userPhone);
		dest.writeString(this.userSign);
		dest.writeString(this.userEnName);
		dest.writeInt(this.isNew);
	}

}
