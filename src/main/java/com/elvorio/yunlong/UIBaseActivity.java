package com.elvorio.yunlong;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.selrivo.MyGlobal;

/**
 * Base of every screen: context and application, the waiting box, portrait image options and a
 * flag that lets one request run at a time.
 */
public class UIBaseActivity extends Activity implements View.OnClickListener {
	public Context mContext;
	public MyGlobal myglobal;
	public RelativeLayout waitingBox;
	public DisplayImageOptions optionsPortrait;
	boolean thread_flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		myglobal = (MyGlobal) getApplicationContext();
		optionsPortrait = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
	}

	/**
	 * mContext becomes null here, so replies arriving after the screen is gone are dropped by the
	 * handlers' "mContext == null" checks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContext = null;
	}

	public boolean getThread_flag() {
		return thread_flag;
	}

	public void setThread_flag(boolean b) {
		thread_flag = b;
	}

	public void showWaitingView() {
		if (waitingBox != null) {
			waitingBox.setVisibility(View.VISIBLE);
		}
	}

	public void hideWaitingView() {
		if (waitingBox != null) {
			waitingBox.setVisibility(View.GONE);
		}
	}

	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions options, int type) {
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	@Override
	public void onClick(View v) {
	}
}
