package org.selrivo.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

/**
 * Fired every 10 s by the start screen's alarm; starts push again to keep it alive.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushManager.getInstance().initialize(context.getApplicationContext());
	}
}
