/*
 * Exercises webviewActivity's title bar, back and close buttons, share sheet and choices, and its
 * handling of app links and JavaScript confirms. page() starts the activity with the "page_url"
 * extra and an optional "title" extra. Each test calls the WebViewClient and WebChromeClient
 * callbacks itself, since the shadow WebView loads nothing. The share test round-trips each sheet
 * choice through ActionSheetShareActivity's result back into the page.
 */
package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import host.Device;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	@Before
	public void setUp() {
		Device.server();
	}

	@Test
	public void pageShowsItsTitleGoesBackInHistoryAndCloses() {
		webviewActivity a = page("shop.example/a.html", "商城");
		WebView web = a.mWebView;
		assertEquals("http://shop.example/a.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, a.findViewById(R.id.loOption).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnClose).getVisibility());
		// The given title is shown once the page finishes loading.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://shop.example/a.html");
		assertEquals("商城", title(a));
		// With history, back goes back once inside the page instead of closing, and the close
		// button appears.
		shadowOf(web).setCanGoBack(true);
		a.findViewById(R.id.btnBack).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnClose).getVisibility());
		a.findViewById(R.id.btnClose).performClick();
		assertTrue(a.isFinishing());

		// without a title the page's own title is shown; back with no history closes
		webviewActivity b = page("http://shop.example/b.html", null);
		// Before the page finishes, the title is empty.
		assertEquals("", title(b));
		shadowOf(b.mWebView).getWebViewClient().onPageFinished(b.mWebView, "http://shop.example/b.html");
		assertEquals(b.mWebView.getTitle(), title(b));
		b.findViewById(R.id.btnBack).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void shareSheetChoicesShareOpenInBrowserCopyAndReload() {
		String url = "http://shop.example/item.html";
		webviewActivity a = page(url, null);
		WebView web = a.mWebView;
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		a.findViewById(R.id.loOption).performClick();
		// The sheet is started for a result with request code 421.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// The same start is also queued as a plain started activity; draining it leaves started[i]
		// holding only what each choice starts.
		shadowOf(a).getNextStartedActivity();
		assertEquals(421, req.requestCode);
		assertEquals(ActionSheetShareActivity.class.getName(), req.intent.getComponent().getClassName());

		int[] buttons = {R.id.btnWechat, R.id.btnWechatMoment, R.id.btnSina, R.id.btnQQ, R.id.btnQzone,
				R.id.btnBrowser, R.id.btnCopyLink, R.id.btnRefresh, R.id.btnCancel};
		Intent[] started = new Intent[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			// Each choice gets a fresh sheet built from the recorded intent. Its result code and
			// intent are fed back to the page as the answer to request 421.
			ActionSheetShareActivity sheet = Robolectric.buildActivity(ActionSheetShareActivity.class, req.intent).setup().get();
			sheet.findViewById(buttons[i]).performClick();
			assertTrue(sheet.isFinishing());
			shadowOf(a).receiveResult(req.intent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
			started[i] = shadowOf(a).getNextStartedActivity();
		}
		// The first five buttons send an ACTION_SEND intent that names the platform in its
		// "platform" extra.
		String[] platforms = {"Wechat", "WechatMoments", "SinaWeibo", "QQ", "QZone"};
		for (int i = 0; i < platforms.length; i++) {
			assertEquals(Intent.ACTION_SEND, started[i].getAction());
			assertEquals(platforms[i], started[i].getStringExtra("platform"));
		}
		String title = web.getTitle();
		// The first choice shares the page title followed by a forward link on the page's host
		// carrying a customer_id parameter. Index 3 adds the app name as the subject and shares
		// the title, a space and the page URL.
		assertTrue(started[0].getStringExtra(Intent.EXTRA_TEXT).startsWith(title + " http://shop.example/weixinpl/common_shop/jiushop/forward.php?customer_id="));
		assertEquals(a.getString(R.string.app_name), started[3].getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(title + " " + url, started[3].getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(started[2].getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + url));

		// The browser choice opens the page URL with ACTION_VIEW. Copy puts the URL on the
		// clipboard and refresh reloads the WebView once; neither of them, nor cancel, starts
		// anything.
		assertEquals(Intent.ACTION_VIEW, started[5].getAction());
		assertEquals(url, started[5].getDataString());
		assertNull(started[6]);
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(started[7]);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertNull(started[8]);
	}

	@Test
	public void confirmAfterAnAppLinkClosesThePageTwoSecondsLaterWithoutFreezingIt() {
		webviewActivity a = page("http://shop.example/pay.html", null);
		WebView web = a.mWebView;
		// A non-web scheme is handed to the system as an activity with that URL as its data.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://pay");
		assertEquals("weixin://pay", shadowOf(a).getNextStartedActivity().getDataString());
		JsResult result = new JsResult(null);
		long start = System.nanoTime();
		// The confirm returns true at once, in well under a second of real time, so the main
		// thread is not held. The page closes only after 2 s on the looper clock, and the result
		// is cancelled.
		assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "http://shop.example/pay.html", "?", result));
		assertTrue(System.nanoTime() - start < 1000_000_000L);
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(result).wasCancelled());
		assertTrue(a.isFinishing());
	}

	private webviewActivity page(String url, String title) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), webviewActivity.class).putExtra("page_url", url);
		if (title != null) it.putExtra("title", title);
		return Robolectric.buildActivity(webviewActivity.class, it).setup().get();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
	}
}
