/*
 * Shows a sheet of share and page actions and returns the tapped one to the caller. onCreate sends
 * every button to onClick, which maps the button id to one of eight codes and passes it to select.
 * Select builds the result intent and closes the sheet, while cancel closes it with no data.
 */
package com.elvorio.yunlong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Bottom sheet of the web page's share button: a choice returns its number in the int extra
 * "selected" with RESULT_OK; cancel and back return RESULT_CANCELED.
 */
public class ActionSheetShareActivity extends Activity implements View.OnClickListener {

	/**
	 * These codes travel back as the result value, so each must stay distinct.
	 */
	public static final int WECHAT = 1;
	public static final int WECHAT_MOMENT = 2;
	public static final int SINA = 3;
	public static final int QQ = 4;
	public static final int QZONE = 5;
	public static final int BROWSER = 6;
	public static final int COPYLINK = 7;
	public static final int REFRESH = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_sheet_share);

		findViewById(R.id.btnWechat).setOnClickListener(this);
		findViewById(R.id.btnWechatMoment).setOnClickListener(this);
		findViewById(R.id.btnSina).setOnClickListener(this);
		findViewById(R.id.btnQQ).setOnClickListener(this);
		findViewById(R.id.btnQzone).setOnClickListener(this);
		findViewById(R.id.btnBrowser).setOnClickListener(this);
		findViewById(R.id.btnCopyLink).setOnClickListener(this);
		findViewById(R.id.btnRefresh).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnWechat:
			select(WECHAT);
			break;
		case R.id.btnWechatMoment:
			select(WECHAT_MOMENT);
			break;
		case R.id.btnSina:
			select(SINA);
			break;
		case R.id.btnQQ:
			select(QQ);
			break;
		case R.id.btnQzone:
			select(QZONE);
			break;
		case R.id.btnBrowser:
			select(BROWSER);
			break;
		case R.id.btnCopyLink:
			select(COPYLINK);
			break;
		case R.id.btnRefresh:
			select(REFRESH);
			break;
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/**
	 * Sets RESULT_OK with the code and then finishes; the result must be set before finish or the
	 * caller never sees it. For example, tapping btnQzone returns selected=5.
	 */
	void select(int selected) {
		Intent it = new Intent();
		it.putExtra("selected", selected);
		setResult(RESULT_OK, it);
		finish();
	}
}
