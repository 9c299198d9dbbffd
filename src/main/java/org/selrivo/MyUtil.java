package org.selrivo;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import com.elvorio.yunlong.R;
import com.elvorio.yunlong.items.UserItem;
import com.elvorio.yunlong.splashActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isValid(String s) {
		return !isEmpty(s);
	}

	public static String getStrFromObj(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static String getStringFromObj(Object obj) {
		return getStrFromObj(obj);
	}

	public static int getIntFromObj(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		return getIntFromString(obj == null ? null : obj.toString());
	}

	public static long getLongFromObj(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		return getLongFromString(obj == null ? null : obj.toString());
	}

	public static int getIntFromString(String s) {
		return (int) getLongFromString(s);
	}

	public static long getLongFromString(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/* ---------- preferences (the default shared preferences) ---------- */

	static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getStringPreferences(Context ctx, String key) {
		return prefs(ctx).getString(key, "");
	}

	public static void putStringPreferences(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static void putBooleanPreferences(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).commit();
	}

	/**
	 * A switch that is on until it is set off.
	 */
	public static boolean getBooleanPreferences1(Context ctx, String key) {
		return prefs(ctx).getBoolean(key, true);
	}

	public static String readSecurePrefer(Context ctx, String key) {
		return getStringPreferences(ctx, key);
	}

	public static void saveSecurePrefer(Context ctx, String key, String value) {
		putStringPreferences(ctx, key, value);
	}

	/**
	 * Puts the saved phone and password into MyGlobal.user.
	 */
	public static void loadLoginInfo(Context ctx) {
		MyGlobal myglobal = (MyGlobal) ctx.getApplicationContext();
		SharedPreferences sp = prefs(ctx);
		myglobal.user.setUserPhone(sp.getString("userPhone", ""));
		myglobal.user.setUserPassword(sp.getString("userPassword", ""));
	}

	/**
	 * Reads the whole saved user into MyGlobal.user.
	 */
	public static void loadUserInfo(Context ctx) {
		MyGlobal myglobal = (MyGlobal) ctx.getApplicationContext();
		SharedPreferences sp = prefs(ctx);
		UserItem u = myglobal.user;
		u.setUserIdx(sp.getLong("userIdx", 0L));
		u.setNoFriendIdx(sp.getString("noFriendIdx", ""));
		u.setUserAddress(sp.getString("userAddress", ""));
		u.setParentPhone(sp.getString("parentPhone", ""));
		u.setUserName(sp.getString("userName", ""));
		u.setUserPhone(sp.getString("userPhone", ""));
		u.setUserPassword(sp.getString("userPassword", ""));
		u.setUserSign(sp.getString("userSign", ""));
		u.setUserToken(sp.getString("userToken", ""));
		u.setSecurity(sp.getInt("security", 0));
		u.setWeixin(sp.getString("weixin", ""));
		u.setWeixinQR(sp.getString("weixinQR", ""));
		u.setThird_userIdx(sp.getLong("third_userIdx", 0L));
		u.setThird_weixin_openid(sp.getString("third_weixin_openid", ""));
	}

	/**
	 * Saves every field of MyGlobal.user.
	 */
	public static void saveUserInfo(Context ctx) {
		MyGlobal myglobal = (MyGlobal) ctx.getApplicationContext();
		UserItem u = myglobal.user;
		prefs(ctx).edit()
			.putLong("userIdx", u.getUserIdx())
			.putString("noFriendIdx", u.getNoFriendIdx())
			.putString("userAddress", u.getUserAddress())
			.putString("parentPhone", u.getParentPhone())
			.putString("userName", u.getUserName())
			.putString("userPhone", u.getUserPhone())
			.putString("userPassword", u.getUserPassword())
			.putString("userSign", u.getUserSign())
			.putString("userToken", u.getUserToken())
			.putInt("security", u.getSecurity())
			.putString("weixin", u.getWeixin())
			.putString("weixinQR", u.getWeixinQR())
			.putLong("third_userIdx", u.getThird_userIdx())
			.putString("third_weixin_openid", u.getThird_weixin_openid())
			.commit();
	}

	/* ---------- version ---------- */

	static String getVersionKey(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return pi.versionName + "_" + pi.versionCode;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 0 when this version has been started before, 1 on its first start.
	 */
	public static int isStartNewVersion(Context ctx) {
		return getVersionKey(ctx).equals(getStringPreferences(ctx, "startedVersion")) ? 0 : 1;
	}

	public static void saveCurrentVersion(Context ctx) {
		putStringPreferences(ctx, "startedVersion", getVersionKey(ctx));
	}

	/* ---------- network, session ---------- */

	/**
	 * True when there is a connected active network; showMsg tells the user when there is not.
	 */
	public static boolean canConnect(Context ctx, boolean showMsg) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		boolean ok = ni != null && ni.isConnected();
		if (!ok && showMsg) {
			Toast.makeText(ctx, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	public static boolean isMobile(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/**
	 * A stale session ("-1"): tells msg, drops the saved session and returns to the login buttons.
	 */
	public static boolean processErrorResult(Context ctx, String result, String msg) {
		if (!"-1".equals(result)) {
			return false;
		}
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		MyGlobal myglobal = (MyGlobal) ctx.getApplicationContext();
		myglobal.user.recycle();
		saveUserInfo(ctx);
		Intent it = new Intent(ctx, splashActivity.class);
		it.putExtra("call_type", 1);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(it);
		return true;
	}

	/**
	 * Sends a message shaped like MyHttpConnection's replies.
	 */
	public static void gotoHandler(int type, int state, String content, Handler handler) {
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putInt("state", state);
		b.putString("content", content);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/* ---------- time ---------- */

	public static long getNowTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Start of today, in ms.
	 */
	public static long getTodayTimestamp() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * A ms timestamp as text -> "yyyy-MM-dd HH:mm:ss"; "" for empty or junk input.
	 */
	public static String TimeStamp2Date(String timestamp) {
		if (isEmpty(timestamp)) {
			return "";
		}
		try {
			long ms = Long.parseLong(timestamp.trim());
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" -> "HH:mm" today, "昨天" yesterday, "MM-dd" this year, else
	 * "yyyy-MM-dd"; "" for empty or junk input.
	 */
	public static String getChatDateTime(String date) {
		if (isEmpty(date)) {
			return "";
		}
		Date d;
		try {
			d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date.trim());
		} catch (Exception e) {
			return "";
		}
		long today = getTodayTimestamp();
		long t = d.getTime();
		if (t >= today && t < today + 24L * 3600 * 1000) {
			return new SimpleDateFormat("HH:mm", Locale.CHINA).format(d);
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(today);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		if (t >= yesterday.getTimeInMillis() && t < today) {
			return "昨天";
		}
		Calendar c = Calendar.getInstance();
		int thisYear = c.get(Calendar.YEAR);
		c.setTime(d);
		if (c.get(Calendar.YEAR) == thisYear) {
			return new SimpleDateFormat("MM-dd", Locale.CHINA).format(d);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
	}

	/* ---------- app, screen ---------- */

	/**
	 * True when no process of this app runs at foreground importance.
	 */
	public static boolean isAppIsInBackground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs == null) {
			return true;
		}
		for (ActivityManager.RunningAppProcessInfo p : procs) {
			if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && p.pkgList != null) {
				for (String pkg : p.pkgList) {
					if (pkg.equals(ctx.getPackageName())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public static int convertDipToPixels(Context ctx, float dip) {
		return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/* ---------- dialogs ---------- */

	public static void showQuestionView(Context ctx, String title, String message, String okText, String cancelText,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(okText, ok)
			.setNegativeButton(cancelText, cancel)
			.show();
	}

	/**
	 * Called from an AlertDialog button listener. An AlertDialog dismisses itself through a
	 * message queued right after the one that runs the listener; with close false the Dialog's
	 * private mShowing is set false so that dismiss does nothing, and a post (which runs after the
	 * queued dismiss) sets it back, so the dialog stays and isShowing() is true again. With close
	 * true mShowing is set true, so the dismiss (or a cancel()) closes the dialog.
	 */
	public static void setDialogCloseState(final DialogInterface dialog, boolean close) {
		setShowing(dialog, close);
		if (!close) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setShowing(dialog, true);
				}
			});
		}
	}

	static void setShowing(DialogInterface dialog, boolean showing) {
		try {
			Field f = Dialog.class.getDeclaredField("mShowing");
			f.setAccessible(true);
			f.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ---------- intents, files ---------- */

	public static void copyToClipboard(Context ctx, String text) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("link", text));
		Toast.makeText(ctx, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the dialer for a "tel:" url.
	 */
	public static void gotoIntentCallPhone(Context ctx, String url) {
		try {
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a mail app for a "mailto:" url; subject and body are added when not null.
	 */
	public static void gotoIntentCallEmail(Context ctx, String url, String subject, String body) {
		try {
			Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			if (subject != null) {
				it.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null) {
				it.putExtra(Intent.EXTRA_TEXT, body);
			}
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean checkAlreadyDowned(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The shop pages' keyed encoding of an id: each UTF-8 byte XOR the MD5 of the key (cycled),
	 * then URL-safe Base64 without line breaks. The shop's key is a setting, the system property
	 * "yunlong.shop.key" (empty by default); it is not in the code.
	 */
	public static String passport_encrypt(String text) {
		try {
			String key = System.getProperty("yunlong.shop.key", "");
			byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			byte[] b = text.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (b[i] ^ k[i % k.length]);
			}
			return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
