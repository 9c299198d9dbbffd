// Stand-in for the outside pull-to-refresh list's store of the last refresh time text.
package cn.swu.pulltorefresh;

import android.content.Context;

public class RefreshTime {
	private static final String PREF_NAME = "pull_refresh_time";
	private static final String KEY = "refresh_time";

	public static String getRefreshTime(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY, "");
	}

	public static void setRefreshTime(Context context, String time) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY, time).commit();
	}
}
