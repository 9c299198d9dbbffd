// Stand-in for the outside share service's one-step share: the share service cannot be reached
// here, so the item is handed on as Android's own text share (ACTION_SEND) with the target named
// in the String extra "platform".
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ShareSdkUtil {

	public static void showShare(Context context, ShareSdkItem item) {
		send(context, item.title, item.content, item.linkUrl, item.platform);
	}

	public static void showShare1(Context context, ShareSdkItem1 item) {
		send(context, item.title, item.text, item.url, item.platform);
	}

	private static void send(Context context, String title, String text, String link, String platform) {
		String body = text == null ? "" : text;
		if (link != null && link.length() > 0) {
			body = body.length() > 0 ? body + " " + link : link;
		}
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, title);
		it.putExtra(Intent.EXTRA_TEXT, body);
		it.putExtra("platform", platform);
		if (!(context instanceof Activity)) {
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(it);
	}
}
