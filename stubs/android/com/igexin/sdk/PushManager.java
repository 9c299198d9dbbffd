// Stand-in for the outside push service's client (PushManager): no service is reachable here, so
// initialize hands the app its client id by a local broadcast, and receipts are only checked.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {
	/** Action of the broadcasts the push receiver gets (extras int "action": 10002 client id, 10001 message). */
	public static final String PUSH_ACTION = "com.igexin.sdk.PUSH";

	private static PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences sp = context.getSharedPreferences("push_standin", Context.MODE_PRIVATE);
		String cid = sp.getString("clientid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", cid).commit();
		}
		Intent it = new Intent(PUSH_ACTION);
		it.setPackage(context.getPackageName());
		it.putExtra("action", 10002);
		it.putExtra("clientid", cid);
		context.sendBroadcast(it);
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return !TextUtils.isEmpty(taskid) && !TextUtils.isEmpty(messageid);
	}
}
