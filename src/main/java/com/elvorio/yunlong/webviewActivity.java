package com.elvorio.yunlong;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class webviewActivity extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Set up once in BrowseWebPage; onDestroy detaches and destroys it, so nothing may use it
	 * after that.
	 */
	WebView mWebView = null;
	boolean bFlag = false;
	int index = 0;
	/**
	 * Request code for the file chooser; the share sheet uses 421, and onActivityResult tells the
	 * two results apart by this value.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	private static final String FILE_NAME = "";
	ProgressDialog mProgressDialog;
	/**
	 * Set once a link has been handed to an external app; after that, a page's JavaScript confirm
	 * dialog closes this screen (see onJsConfirm).
	 */
	boolean flag_redirect = false;
	/**
	 * Filled from the page title in onPageFinished and used as the share text in call_share; it
	 * stays empty until a page with a non-empty title finishes loading.
	 */
	String url = "";
	String title = "";
	/**
	 * Title supplied by the caller; when it is non-empty it fixes the header and page titles are
	 * ignored.
	 */
	String paramTitle = "";
	/**
	 * Upload callback waiting for the chooser result; onActivityResult answers it once and then
	 * clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * The URL last loaded through shouldOverrideUrlLoading, used to spot a link to the same URL.
	 */
	private String mCurrentUrl;
	Button btn_backward;
	boolean hideFunc = false;
	RelativeLayout btnClose;
	TextView tvTitle;
	String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setVerticalScrollbarOverlay(true);
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Intent it = getIntent();
		// The page_url extra must be present, because the indexOf call below dereferences it.
		url = it.getStringExtra("page_url");
		paramTitle = it.getStringExtra("title");
		hideFunc = it.getBooleanExtra("hideFunc", false);
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		// With hideFunc the option button keeps its place in the layout (INVISIBLE, not GONE) and
		// gets no click listener.
		if (hideFunc) {
			findViewById(R.id.loOption)
					.setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.loOption)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.loOption)
					.setOnClickListener(this);
		}

		if (!MyUtil.isEmpty(paramTitle)) {
			tvTitle.setText(paramTitle);
		} else {
			tvTitle.setText("");
		}
		btnClose = (RelativeLayout) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		// Close starts hidden and is shown only after the first goBack, so the user can then leave
		// in one tap.
		btnClose.setVisibility(View.GONE);

		BrowseWebPage(url);
		initImagePath();
	}

	private String shareImagePath;

	/**
	 * Makes sure a full-quality JPEG of default_icon exists at shareImagePath for the Weibo and
	 * QZone shares. A file that already exists is left as it is, and any failure sets
	 * shareImagePath to null.
	 */
	private void initImagePath() {
		try {
			String cachePath = com.mob.tools.utils.R.getCachePath(this, null);
			shareImagePath = cachePath + "";
			File file = new File(shareImagePath);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			shareImagePath = null;
		}
	}

	/**
	 * All settings are applied before loadUrl, so the first page already runs with JavaScript, DOM
	 * storage and the changed user agent.
	 */
	private void BrowseWebPage(String url) {
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		String ua = mWebView.getSettings().getUserAgentString();
		// Appends MyHttpConnection.version directly to the stock user-agent string, so every
		// request from this WebView carries it.
		mWebView.getSettings().setUserAgentString(
				ua + MyHttpConnection.version);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		mWebView.setDownloadListener(new MyWebDownloadListener());
		mWebView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null != mUploadMessage) {
				// Null is passed when the chooser is cancelled or returns no data, which still
				// releases the page's pending file input.
				Uri result = intent == null || resultCode != RESULT_OK ? null
						: intent.getData();
				mUploadMessage.onReceiveValue(result);
				// Cleared so a later result cannot answer the same callback twice.
				mUploadMessage = null;

			}
		} else if (requestCode == 421) {
			if (resultCode == RESULT_OK) {
				if (null != mContext) {
					// "selected" defaults to 0 when the extra is missing, and a value that matches
					// no branch does nothing.
					int selected = intent.getIntExtra("selected", 0);
					if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {// 朋友圈
						call_share(ActionSheetShareActivity.WECHAT_MOMENT);
					} else if (selected == ActionSheetShareActivity.SINA) {
						call_share(ActionSheetShareActivity.SINA);
					} else if (selected == ActionSheetShareActivity.QQ) {
						call_share(ActionSheetShareActivity.QQ);
					} else if (selected == ActionSheetShareActivity.QZONE) {
						call_share(ActionSheetShareActivity.QZONE);
					} else if (selected == ActionSheetShareActivity.WECHAT) {
						call_share(ActionSheetShareActivity.WECHAT);
					} else if (selected == ActionSheetShareActivity.BROWSER) {
						// Uses the current page URL, which can differ from the start url after
						// navigation.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(mWebView.getUrl()));
						startActivity(browserIntent);
					}else if (selected == ActionSheetShareActivity.COPYLINK) {
						MyUtil.copyToClipboard(mContext, mWebView.getUrl());
					}else if (selected == ActionSheetShareActivity.REFRESH) {
						mWebView.reload();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack://返回
			// Back first walks the WebView history and closes the screen only when there is none.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				btnClose.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			break;
		case R.id.btnClose:
			finish();
			break;
		case R.id.loOption://分享
			Intent it = new Intent(this, ActionSheetShareActivity.class);
			startActivityForResult(it, 421);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key mirrors the title-bar back button; returning true consumes the
		// key, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			btnClose.setVisibility(View.VISIBLE);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The WebView is removed from its parent before destroy; any exception during this
			// teardown is ignored.
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		} catch (Exception ex) {

		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// This applies only after an external app has been launched: the confirm is cancelled
			// and the screen is finished. In every other case the default handling runs.
			if (flag_redirect) {
				// Answered two seconds later without holding up the UI thread.
				view.postDelayed(new Runnable() {
					public void run() {
						result.cancel();
						finish();
					}
				}, 2000);
				// Returning true tells the WebView that the confirm is handled here, so no default
				// dialog appears.
				return true;
			} else
				return super.onJsConfirm(view, url, message, result);
		}

		/**
		 * All three forms lead to the two-argument version, which ignores acceptType and capture.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			String chooserTitle = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
			SpannableStringBuilder sps = new SpannableStringBuilder(chooserTitle);
			// The span covers index 4 to the end: the first four characters keep their normal
			// size, and everything from the space onward is drawn at 11 px.
			sps.setSpan(new AbsoluteSizeSpan(11), 4, chooserTitle.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			startActivityForResult(Intent.createChooser(i, sps),
					FILECHOOSER_RESULTCODE);

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, "");
		}

	}

	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// With a null mContext nothing is loaded, yet the method still returns true, so the
			// WebView does not load the URL itself.
			if (null != mContext) {
				if (url.startsWith("tel:")) {
					MyUtil.gotoIntentCallPhone(mContext, url);
				} else if (url.startsWith("mailto")) // 发送邮件
				{
					MyUtil.gotoIntentCallEmail(mContext, url, null, "");
				} else if (!url.startsWith("http") && url.indexOf("://") > 0) {
					try {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
						// Set only after startActivity returns; if it throws, the trace is printed
						// and the flag keeps its value.
						flag_redirect = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// A link to the URL loaded last goes back one history step instead of loading
					// it again.
					if (null != mCurrentUrl && null != url) {
						if (url.equals(mCurrentUrl)) {
							mWebView.goBack();
							return true;
						}
					}
					view.loadUrl(url);
					mCurrentUrl = url;

				}
			}
			// Returns true for every URL; http pages are loaded explicitly through view.loadUrl
			// above, so all navigation passes through this method.
			return true;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The header follows the page title only when no title extra was given, and an empty
			// page title leaves the previous text in place.
			if (MyUtil.isEmpty(paramTitle)) {
				if (null != view.getTitle() && !view.getTitle().equals("")) {
					title = view.getTitle();
					tvTitle.setText(title);
				}
			}
			setProgressBarIndeterminateVisibility(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
	}

	private class MyWebDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download is not saved here; its URL goes to whichever app handles ACTION_VIEW.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Builds a share request for the chosen platform, with the app name as the title and the page
	 * title as the content. Both WeChat targets share a wechat_url link carrying encrypted ids in
	 * place of the current page. Weibo, QZone and QQ share the current URL, with Weibo also
	 * attaching the local image file. Any other value does nothing.
	 */
	private void call_share(int share_type) {
		String linkUrl = mWebView.getUrl();
		String stitle = getResources().getString(R.string.app_name);
		String sContent = title;
		// Remote icon URL built from server_resource_url and used as the image for WeChat, Weibo
		// and QQ; QZone is given the local shareImagePath instead.
		String shareImg = MyHttpConnection.server_resource_url
				+ "images/icon_app.png";
		if (share_type == ActionSheetShareActivity.WECHAT) {//微信好友
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem
							.getInstance()
							.setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl(
									MyHttpConnection.wechat_url + "?customer_id="
											+ MyUtil.passport_encrypt("")
											+ "&user_id="
											+ MyUtil
													.passport_encrypt(""
															+ myglobal.user
																	.getThird_userIdx())).setPlatform(
							Wechat.NAME));
		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {//朋友圈
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem
							.getInstance()
							.setTitle(stitle + sContent)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl(
									MyHttpConnection.wechat_url + "?customer_id="
											+ MyUtil.passport_encrypt("")
											+ "&user_id="
											+ MyUtil
													.passport_encrypt(""
															+ myglobal.user
																	.getThird_userIdx())).setPlatform(
							WechatMoments.NAME));
		} else if (share_type == ActionSheetShareActivity.SINA) {//微博
			ShareSdkUtil.showShare1(
					this,
					ShareSdkItem1.getInstance().setTitle(stitle)
							.setComment(stitle + sContent + " " + linkUrl)
							.setText(stitle + sContent + " " + linkUrl)
							.setImagePath(shareImagePath).setFilePath(shareImagePath)
							.setImgUrl(shareImg).setUrl(linkUrl)
							.setPlatform(SinaWeibo.NAME).setSiteUrl(linkUrl));
		} else if (share_type == ActionSheetShareActivity.QZONE) {//QQ空间
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent)
					.setImgUrl(shareImagePath).setLinkUrl(linkUrl)
					.setPlatform(QZone.NAME));
		} else if (share_type == ActionSheetShareActivity.QQ) {//QQ好友
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem.getInstance().setTitle(stitle)
							.setContent(sContent).setImgUrl(shareImg)
							.setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}
	}

	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Log.d("shareSDk", "");
		}

		@Override
		public void onComplete(Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			Log.d("shareSDk", "");
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			Log.d("shareSDk", "");
		}
	};
}
