/*
 * Hosts a WebView activity for service-center pages, payment pages and web login flows. onCreate
 * reads the "url" extra and sets up the close button and WebView. It then either shows a
 * three-entry menu (when the userFeedback extra is set) that loads sub-paths of that url, or
 * clears cookies and loads the url directly. The WebViewClient watches navigations: payment-host
 * URLs set isPaidflag, and a later xd.com URL reports success; pages whose URLs hold OAuth
 * callback paths pass their parameters to XDPlatform and close the activity. A per-load Timer
 * swaps in a bundled failure page when progress stays low, page file-chooser requests go through
 * startActivityForResult back to a stored ValueCallback, and finish tears the WebView down before
 * closing.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.utils.XDUrlUtil;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class XDWebView extends BaseActivity {

	public static final String TAG = XDWebView.class.getSimpleName();

	private static void setCookie(Context ctx, String url, String cookieLine) {
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.createInstance(ctx);
		}
		int i = url.indexOf("://");
		if (i > 0) {
			i += 3;
		} else {
			i = 0;
		}
		int e = url.indexOf('/', i);
		if (e <= i) {
			e = url.length();
		}
		String domain = url.substring(i, e);
		CookieManager.getInstance().setCookie(domain, cookieLine);

	}

	/**
	 * Assigned in setUpWebView and set to null by finish, which is why later callbacks check it
	 * for null.
	 */
	private WebView webview;
	private String url;
	private String questionUrl = "form/";
	private String issuesUrl = "my_issues/";
	private String appealUrl = "appeal_search/";
	private TextView xd_service_title;
	/**
	 * True only in menu mode, where the back button returns to the menu instead of finishing.
	 */
	private Boolean isOpenServicePage = false;
	private LinearLayout xd_service_content_layout;

	/**
	 * Set when a navigation matches the payment host pattern. Cleared when success (17) is
	 * reported, or when back or close reports 19 and leaves.
	 */
	private boolean isPaidflag = false;

	/**
	 * Filled by the openFileChooser overloads, while uploadMessageAboveL is filled by
	 * onShowFileChooser; onActivityResult answers whichever is set and then nulls it.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;
	private static final int FILE_CHOOSER_RESULT_CODE = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getExtras().getString("url", "");
		loginFinished = false;
		// setContentView has to run before setUpCloseButton and setUpWebView, because both look up
		// views by id from this layout.
		setContentView(Res.layout("xd_service"));

		setUpCloseButton();
		setUpWebView();

		xd_service_content_layout = (LinearLayout) findViewById(Res.id("xd_service_content_layout"));
		xd_service_title = (TextView) findViewById(Res.id("xd_service_title"));
		// 清空cookie数据：
		CookieManager cookieManager = CookieManager.getInstance();
		// showPrivacyData makes onReceivedTitle leave the header text blank.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("showPrivacyData")) {
			showPrivacyData = true;
		}
		// In menu mode nothing is loaded here; a click in setButtonListener picks the page and
		// loads it.
		if (getIntent().getExtras().getBoolean("userFeedback")) {
			xd_service_title.setText("客服中心");
			isOpenServicePage = true;
			setButtonListener();
		} else {
			setUpBackButton();
			changeLayout(xd_service_content_layout, webview);

			// On API 21+, removeAllCookies runs asynchronously, so the first load waits in its
			// callback until cookies are gone. Older APIs clear synchronously and load right
			// after.
			if (Build.VERSION.SDK_INT >= 21) {
				cookieManager.removeAllCookies(new ValueCallback<Boolean>()
				{
						@Override
						public void onReceiveValue(Boolean value) {
							if (url != null)
								webview.loadUrl(url);
						}
				});
			} else {
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				if (url != null)
					webview.loadUrl(url);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (webview != null) {
			webview.stopLoading();
		}
		// When a "callback" extra was given, Callbacks.onSuccess fires with that name on every
		// destroy, whatever the page outcome was.
		String callback = getIntent().getStringExtra("callback");
		if (callback != null)
			Callbacks.onSuccess(callback);
		ActivityManager.getInstance().finishActivity(XDWebView.class);
		super.onDestroy();
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and loads it with the asset folder
	 * as base URL, so relative references in the page resolve against bundled assets. Any failure
	 * is only printed.
	 */
	private void loadFailedPage() {
		if (webview != null) {
			try {
				InputStream is = getResources().getAssets().open(
						"xd_network_fail.html");
				byte buffer[] = new byte[is.available()];
				is.read(buffer);
				is.close();
				String content = new String(buffer, StandardCharsets.UTF_8);
				webview.loadDataWithBaseURL("file:///android_asset/", content,
						"text/html", "utf-8", null);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Shared by onPageStarted and onPageFinished; while non-null, a timeout is already armed and
	 * no new one is scheduled.
	 */
	Timer timer = null;

	final int TIMEOUTMESSAGE = 10000;

	/**
	 * Posts to the view's thread and reloads the base url, not the page currently shown.
	 */
	public void webviewReload() {
		if (webview != null) {
			webview.post(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl(url);
				}
			});
		}
	}

	final int TIMEOUT = 10000;

	private void setButtonListener() {
		LinearLayout xd_service_question = (LinearLayout) findViewById(Res
				.id("xd_service_question"));
		LinearLayout xd_service_workorder = (LinearLayout) findViewById(Res
				.id("xd_service_workorder"));
		LinearLayout xd_service_appeal = (LinearLayout) findViewById(Res
				.id("xd_service_appeal"));

		// The question entry uses XDCore.getKfLink() when it is non-empty, and otherwise builds
		// url + "form/" + game name. The other two entries append their suffix to url. Every click
		// then shows the back button and swaps the menu for the WebView.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tempURL = url;
				if (v.getId() == Res.id("xd_service_question")) {
					if (XDCore.getKfLink() != null
							&& !XDCore.getKfLink().equals("")) {
						tempURL = XDCore.getKfLink();
					} else {
						tempURL = tempURL
								+ questionUrl
								+ XDLoginService.getGAMENAME();
						System.out.println("tempURL:" + tempURL + " questionUrl:" + questionUrl + " gameName:" + XDLoginService.getGAMENAME());
					}
					xd_service_title.setText("问题反馈");
				} else if (v.getId() == Res.id("xd_service_workorder")) {
					tempURL = tempURL + issuesUrl;
					xd_service_title.setText("工单查询");
				} else if (v.getId() == Res.id("xd_service_appeal")) {
					tempURL = tempURL + appealUrl;
					xd_service_title.setText("申诉查询");
				}
				webview.loadUrl(tempURL);
				setUpBackButton();
				changeLayout(xd_service_content_layout, webview);
			}
		};

		xd_service_question.setOnClickListener(listener);
		xd_service_workorder.setOnClickListener(listener);
		xd_service_appeal.setOnClickListener(listener);
	}

	private void changeLayout(View in, View out) {
		in.setVisibility(View.GONE);
		out.setVisibility(View.VISIBLE);
	}

	protected void setUpBackButton() {
		final ImageButton back = (ImageButton) findViewById(Res
				.id("xd_service_back"));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The previous history entry is found through the back/forward list so that
				// about:blank, which the menu-return path loads, is never navigated back into.
				WebBackForwardList list = webview.copyBackForwardList();
				String lastUrl = "about:blank";
				if (list.getCurrentIndex() > 0) {
					lastUrl = list.getItemAtIndex(list.getCurrentIndex() - 1)
							.getUrl();
				}
				if (webview.canGoBack() && !lastUrl.equals("about:blank")) {
					webview.goBack();
				} else {
					// With no usable history, direct mode finishes, first reporting 19 if a
					// payment was in progress; menu mode instead resets to the menu.
					if (!isOpenServicePage) {
						// 如果是支付宝支付成功后取消
						if (isPaidflag) {
							XDCore.getInstance().getRetInfo()
									.onResult(19, "");
							isPaidflag = false;
						}
						finish();
					} else {
						webview.loadUrl("about:blank");
						// History is cleared after 200 ms, once the about:blank load has had time
						// to start, so the next menu visit begins with no pages to go back
						// through.
						webview.postDelayed(new Runnable() {

							@Override
							public void run() {
								webview.clearHistory();
							}
						}, 200);
						back.setVisibility(View.GONE);
						changeLayout(webview, xd_service_content_layout);
						xd_service_title.setText("客服中心");
					}
				}
			}
		});
	}

	protected void setUpCloseButton() {
		final ImageButton close = (ImageButton) findViewById(Res
				.id("xd_service_close"));
		// Reports 19 when a payment page had been reached but not confirmed, so the caller hears
		// about the abandoned payment before the activity closes.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isPaidflag) {
					XDCore.getInstance().getRetInfo()
							.onResult(19, "");
					isPaidflag = false;
				}

				finish();
			}
		});
	}

	private boolean showPrivacyData = false;

	private boolean loginFinished = false;

	/**
	 * Called by onCreate after url is read, since the user-agent choice below tests url.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void setUpWebView() {

		final ProgressBar progressbar = (ProgressBar) findViewById(Res
				.id("webview_progressbar"));
		webview = (WebView) findViewById(Res.id("xd_web"));
		WebSettings settings = webview.getSettings();
		settings.setSavePassword(false);
		webview.setWebViewClient(new WebViewClient() {

			// Every navigation returns true, so URLs that trigger no action are loaded explicitly
			// through view.loadUrl. The payment flag is set before the checks, and oauth_callback
			// takes precedence over the payment-success test.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
					isPaidflag = true;
				}
				if (url.contains("/m/oauth_callback")) {
					XDPlatform.getInstance().checkUser();
					finish();
				} else if (isPaidflag && url.matches("^(http|https)://.*\\.xd\\.com/.*")) { // 支付回调：支付状态改變
					isPaidflag = false;
					Toast.makeText(XDWebView.this, "支付成功",
							Toast.LENGTH_SHORT).show();
					XDCore.getInstance().getRetInfo().onResult(17, "");
					finish();
				} else {

					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("onPageStarted", url);
				// Only the first start of a load arms the timer. After TIMEOUT ms, a progress
				// value below 50 stops loading and shows the failure page. This runs via
				// runOnUiThread because TimerTask runs on the timer's own thread.
				if (timer == null) {
					timer = new Timer();
					final Timer pageTimer = timer;
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							// 到時間要執行的任務
							int progress = progressbar.getProgress();// 1-100
							if (progress < 50) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (webview != null) {
											webview.stopLoading();
											loadFailedPage();
										}
									}
								});
							}
							// The task cancels its captured Timer, not the field; the field stays
							// non-null until onPageFinished clears it.
							pageTimer.cancel();
							pageTimer.purge();
						}
					};
					timer.schedule(timerTask, TIMEOUT);
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {

				Log.e("onPageFinished", url);
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				// Wide viewport and an initial scale of 57 are applied to every page except the QR
				// connect page when the device is in landscape.
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
						|| !url.startsWith("https://open.weixin.qq.com/connect/qrconnect")) {
					view.getSettings().setUseWideViewPort(true);
					view.setInitialScale(57);
				}
				if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
					// 自动聚焦到指定DIV
					view.loadUrl("javascript:window.scrollTo(0,document.getElementById"
							+ "(\"content\").offsetTop)");
				}
				// The first callback page that arrives sets loginFinished, and the others then
				// return early; the flag is reset only in onCreate. The return exits all of
				// onPageFinished, not just this block.
				if (url.contains("oauth/sdk_qq_token")) {
					if (loginFinished == true)
						return;
					loginFinished = true;
					// A "failed=true" parameter shows a toast and calls finish, and then execution
					// continues to qqLogin with whatever openid and access_token parameters the
					// URL holds.
					if (XDUrlUtil.getUrlParams(url, "failed") != null
							&& XDUrlUtil.getUrlParams(url, "failed").equals(
							"true")) {
						Toast.makeText(XDPlatform.getActivity(), "授权失败",
								Toast.LENGTH_SHORT).show();
						XDWebView.this.finish();
					}
					String openId = XDUrlUtil.getUrlParams(url, "openid");
					String accessToken = XDUrlUtil.getUrlParams(url,
							"access_token");
					XDPlatform.getInstance().qqLogin(openId, accessToken, "web");
					XDWebView.this.finish();
				}

				if (url.contains("oauth/sdk_weixin_callback")) {
					if (loginFinished == true)
						return;
					loginFinished = true;
					String code = XDUrlUtil.getUrlParams(url, "code");
					Log.d(TAG, "Web WeChat Login: code received");
					XDPlatform.getInstance().wxLogin(code, "web");
					XDWebView.this.finish();
				}

				if (url.contains("oauth/sdk_apple_code")) {
					if (loginFinished == true)
						return;

					loginFinished = true;

					String appleCode = XDUrlUtil.getUrlParams(url, "code");
					String idToken = XDUrlUtil.getUrlParams(url, "id_token");
					Log.d(TAG, "Web Apple Login code received");
					Log.d(TAG, "Web Apple Login token received");

					XDPlatform.getInstance().appleLogin(appleCode, idToken, "", "web");
					XDWebView.this.finish();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Log.d("Web", "Error: " + description);
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Titles are measured at 22sp; if wider than 300dp, the last two characters are
				// replaced with "...", once only. The text before " - " is then cut to five
				// characters: "LongGameName - Help" becomes "LongG... - Help".
				if (title == null)
					return;

				Paint paint = new Paint();
				paint.setTextSize(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 22, getBaseContext()
								.getResources().getDisplayMetrics()));

				if (paint.measureText(title) > TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 300, getBaseContext()
								.getResources().getDisplayMetrics())) {
					title = title.substring(0, title.length() - 2) + "...";
				}

				// Titles containing about:blank are ignored, so returning to the menu keeps the
				// menu header.
				if (!title.contains("about:blank")) {
					if (title.contains(" - ")) {
						String game_name = title.substring(0,
								title.indexOf(" - "));
						// shorten a long name before " - " to five characters
						if (game_name.length() > 5) {
							game_name = game_name.substring(0, 5) + "...";
						}
						title = game_name
								+ title.substring(title.indexOf(" - "));
					}
					if (showPrivacyData) {
						xd_service_title.setText("");
					} else {
						xd_service_title.setText(title);
					}
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress value set here is what the timeout task reads to decide between the
				// real page and the failure page.
				if (newProgress == 100) {
					// 网页加载完成
					progressbar.setVisibility(View.GONE);
				} else {
					// 加载中
					if (progressbar.getVisibility() == View.GONE)
						progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// These overloads have no @Override. They receive only a single-Uri callback and open
			// the same image chooser whatever acceptType or capture says.
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback<Uri> valueCallback,
										String acceptType) {
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback<Uri> valueCallback,
										String acceptType, String capture) {
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			// Returning true takes ownership of filePathCallback. onActivityResultAboveL always
			// answers it, passing null when the user cancels.
			@Override
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				uploadMessageAboveL = filePathCallback;
				openImageChooserActivity();
				return true;
			}
		});
		// Any url containing "pay" gets a fixed desktop-style user agent in place of the default.
		// Every other url keeps the default with " XDCustomUA/1" appended.
		String useragent = webview.getSettings().getUserAgentString();
		// 如果url里面包含pay，
		if (url.contains("pay")) {
			settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
		} else {
			settings.setUserAgentString(useragent + "  XDCustomUA/1");
		}
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// Exposes an XDWebAppInterface object to page scripts as window.Android.
		webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	private static int getScale(WindowManager wm, int width) {
		// Gives the screen width as a percentage of width: a 1080-pixel display and width 1920
		// give 1080*100/1920 = 56.25, truncated to 56.
		return (int) (wm.getDefaultDisplay().getWidth() * 100.0 / width);
	}

	// 打开文件
	private void openImageChooserActivity() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Image Chooser"),
				FILE_CHOOSER_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FILE_CHOOSER_RESULT_CODE) {
			// Results arrive only while a callback is pending; the array-based callback takes
			// priority over the single-Uri one.
			if (null == uploadMessage && null == uploadMessageAboveL)
				return;

			if (intent != null && resultCode == RESULT_OK) {
				Uri result = intent.getData();
			}
			if (uploadMessageAboveL != null) {
				onActivityResultAboveL(requestCode, resultCode, intent);
			} else if (uploadMessage != null) {
				// For the single-Uri callback, the content Uri is turned into a file path through
				// the MediaStore DATA column and passed on as a file Uri, or null on cancel.
				String path = null != intent && resultCode == RESULT_OK ? getRealPathFromURI(this, intent.getData()) : null;
				Uri efile = path == null ? null : Uri.fromFile(new File(path));
				uploadMessage.onReceiveValue(efile);
				uploadMessage = null;
			}
		}

	}

	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Returns "" when the query yields no cursor; the cursor is closed in finally on every
			// path.
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null) {
				return "";
			} else {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		if (requestCode != FILE_CHOOSER_RESULT_CODE
				|| uploadMessageAboveL == null)
			return;

		Uri[] results = null;
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				// Multiple selections arrive as ClipData and fill the array. A non-null data
				// string then replaces the array with that single Uri.
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[] { Uri.parse(dataString) };
			}
		}
		// The callback is nulled after answering, so the next chooser request starts fresh.
		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	@Override
	public void finish() {
		// finish can run more than once (close button, login callbacks, back button). Once webview
		// is null, later passes skip teardown and only call super.finish.
		if(webview != null) {
			ViewParent parent = webview.getParent();
			// The view is detached from its parent before destroy, and destroy errors are
			// swallowed so super.finish still runs.
			if (parent != null) {
				((ViewGroup) parent).removeView(webview);
			}

			webview.stopLoading();
			webview.getSettings().setJavaScriptEnabled(false);
			webview.clearHistory();
			webview.clearView();
			webview.removeAllViews();

			try {
				webview.destroy();
			} catch (Throwable ex) {

			}

			webview = null;
		}
		try {
			super.finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
