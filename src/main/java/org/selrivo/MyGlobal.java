/*
 * Holds one UserItem, the screen references and the lists that other code reads and writes.
 * onCreate runs before any screen, so ImageLoader.getInstance() is initialised with the default
 * configuration and the display size is stored in pixels before anything uses them.
 */
package org.selrivo;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import com.elvorio.yunlong.chattingActivity;
import com.elvorio.yunlong.items.NewsItem;
import com.elvorio.yunlong.items.UserItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.selrivo.db.DBAdapter;

/**
 * The application object: state shared by the screens, the push receiver and the HTTP client.
 */
public class MyGlobal extends Application {
	public UserItem user = new UserItem();
	public DBAdapter dbAdp = null;
	public Activity mainActivity = null;
	public chattingActivity chatWindow = null;
	public NewsItem chat_item = null;
	public boolean isCrashedDating = false;
	public ArrayList<String> arrBlockFriend = new ArrayList<String>();
	public ArrayList<String> arrNoNotifyGroup = new ArrayList<String>();
	public boolean pingtaiTab = false;
	public int pingtaiNewCount = 0;
	/**
	 * Zero until onCreate fills them from the display metrics.
	 */
	public int SCR_WIDTH = 0;
	public int SCR_HEIGHT = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		SCR_WIDTH = dm.widthPixels;
		SCR_HEIGHT = dm.heightPixels;
	}
}
