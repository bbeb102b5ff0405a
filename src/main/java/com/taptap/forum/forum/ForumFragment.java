/*
 * Hosts a bridged WebView that opens a forum page built from the fragment arguments and lets the
 * page call native code through named handlers. Bridge handlers that touch the views post message
 * codes to ForumHandler, which does the view work on the thread that created it. Native results
 * come back to the page in three ways: direct handler callbacks, onActivityResult for the file
 * chooser and for secondary pages, and battery broadcasts that push device status. Login requests
 * from the page are answered only while the current page shares the base URL's scheme and host.
 * onDestroy stops messages, the listener and the receiver, then destroys the WebView.
 */
package com.taptap.forum.forum;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taptap.forum.ForumUtils;
import com.taptap.forum.KeyboardStatusDetector;
import com.taptap.forum.LoginManagerProxy;
import com.taptap.forum.TapTapActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView Fragment
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class ForumFragment extends Fragment {
  // Request codes for startActivityForResult. onActivityResult handles chooser results by this
  // code. Every other code goes to the login proxy first, and 10001 then answers the page that
  // opened a secondary page.
  private static final int FILE_CHOOSER_RESULT_CODE = 10000;
  private static final int OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE = 10001;
  // ForumHandler message codes. Each one only needs to differ from the others, including the
  // loading codes declared further down.
  private static final int KEYBOARD_OPEN = 48;
  private static final int KEYBOARD_CLOSE = 49;
  private static final int HIDE_CLOSE = 16;
  private static final int SHOW_CLOSE = 17;
  private static final int CLEAR_CACHE = 32;

  private static final int HIDE_ACTION_SHEET_BUTTON = 18;
  private static final int SHOW_ACTION_SHEET_BUTTON = 19;

  //屏幕方向
  private int orientation;

  //APP id
  private String app_id = "";
  //二级页面
  private String uri = "";

  // close finishes the host activity, back reloads lastInnerAppUrl, and other asks the page to
  // show its action sheet.
  private ImageButton close;
  private ImageButton back;

  private ImageButton other;

  private JavaScriptBridgeWebView mWebView;
  private ProgressBar loading;
  private RelativeLayout forum;

  // Last URL caught by the popup window in onCreateWindow. The openBrowser handler opens it in an
  // external browser.
  private String clickUrl;

  private LoginManagerProxy mLoginManagerProxy;
  private ForumHandler handler;
  private final DeviceStatusReceiver deviceStatusReceiver = new DeviceStatusReceiver(this);

  // back() and the back button reload this URL only when it is non-null and non-empty.
  private String lastInnerAppUrl = "";
  // Makes back() reload lastInnerAppUrl instead of going back in history. Also decides the top
  // margins set in onConfigurationChanged.
  private boolean isLoggingIn = false;

  private String site;

  private Locale locale;
  private KeyboardStatusDetector keyboardStatusDetector;

  // True when the "type" argument is "common_webview", which the openWebView handler sets for
  // secondary pages. Selects the lighter layout.
  private boolean isCommonWebview;

  // Prefix for every initial load. isInnerAppPage also compares the current page against it.
  private String baseUrl;

  // Written by the WebViewClient callbacks and read by bridge handlers through isInnerAppPage.
  // volatile makes the latest URL visible to whichever thread reads it.
  private volatile String currentPageUrl;

  // Pending file-chooser callbacks. The single-Uri form comes from the openFileChooser overloads
  // and the array form from onShowFileChooser. Each is set to null once answered, so it is never
  // answered twice.
  private ValueCallback<Uri> uploadMessage;
  @SuppressLint("ObsoleteSdkInt")
  private ValueCallback<Uri[]> uploadMessageAboveL;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // getArguments() must return a bundle; this code has no fallback when there are no arguments.
    Bundle bundle = getArguments();
    app_id = bundle.getString("app_id");
    uri = bundle.getString("uri");
    if (bundle.getSerializable("locale") != null) {
      locale = (Locale) bundle.getSerializable("locale");
    }
    orientation = bundle.getInt("orientation", 0);
    isCommonWebview = bundle.getString("type", "default").equals("common_webview");

    // Site "io" puts the site name into the host. Any other value, including the default "cn",
    // uses the fixed host.
    site = bundle.getString("site", "cn");
    if (site.equals("io")) {
      baseUrl = "https://innerapp.tap." + site + "/bbs/sdk/";
    } else {
      baseUrl = "https://innerapp.taptap.com/bbs/sdk/";
    }

    int layout_id;
    if (isCommonWebview) {
      layout_id = ForumUtils.getLayoutId(getActivity(), "tap_forum_fragment_webview");
    } else {
      layout_id = ForumUtils.getLayoutId(getActivity(), "tap_forum_fragment_forum");
    }

    return inflater.inflate(layout_id, container, false);
  }

  private FrameLayout root;

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Created before the bridge handlers and the keyboard detector, both of which post to it.
    // Their null checks only matter for calls made before this line runs.
    handler = new ForumHandler(this);
    mWebView = (JavaScriptBridgeWebView) view.findViewById(ForumUtils.getViewId(getActivity(), "webview"));
    root = (FrameLayout) view.findViewById(ForumUtils.getViewId(getActivity(), "root"));
    forum = (RelativeLayout) view.findViewById(ForumUtils.getViewId(getActivity(), "sdk_fg_forum_container"));
    close = (ImageButton) view.findViewById(ForumUtils.getViewId(getActivity(), "close"));
    back = (ImageButton) view.findViewById(ForumUtils.getViewId(getActivity(), "back"));
    other = (ImageButton) view.findViewById(ForumUtils.getViewId(getActivity(), "other"));
    loading = (ProgressBar) view.findViewById(ForumUtils.getViewId(getActivity(), "loading"));

    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });

    // Does nothing while lastInnerAppUrl is null or empty.
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (lastInnerAppUrl != null && !lastInnerAppUrl.equals("")) {
          mWebView.loadUrl(lastInnerAppUrl);
        }
      }
    });

    // Asks the page, through its onActivityButtonClick handler, to react to a tap on the action
    // sheet button.
    other.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 主动点击
        mWebView.callHandler("onActionSheetButtonClick");
      }
    });

    // Handlers must be registered before the first loadUrl so the page can call them as soon as it
    // runs.
    initWebView();
    mLoginManagerProxy = LoginManagerProxy.getInstance();
    // The user agent prefix tells the page whether native login is available. When init() fails,
    // "without-native-login" is added.
    if (mLoginManagerProxy.init()) {
      mWebView.getSettings().setUserAgentString("TapitkAndroid/1.1.1.a " + mWebView.getSettings().getUserAgentString());
    } else
      mWebView.getSettings().setUserAgentString("TapitkAndroid/1.1.1.a without-native-login " + mWebView.getSettings().getUserAgentString());
    // Load the initial URL
    if (uri != null && !uri.equals("")) {
      // The uri is wrapped as {"uri": ...} and backslashes are stripped, undoing the "\/" escaping
      // that JSONObject applies to slashes. The result is Base64-encoded and sent as the to=
      // parameter of entry-redirect. Example: "a/b" serialises as {"uri":"a\/b"}, becomes
      // {"uri":"a/b"}, and that text is encoded.
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("uri", uri);
      } catch (JSONException | NullPointerException e) {
        e.printStackTrace();
      }
      String url = String.format(baseUrl + "%s%s", "entry-redirect?to=", ForumUtils.encodeToBase64(jsonObject.toString().replace("\\", "")));
      mWebView.loadUrl(url);
    } else {
      // With no uri, the page is the base URL followed by app_id and "/".
      mWebView.loadUrl(String.format(baseUrl + "%s/", app_id));
    }

    // Keyboard changes are posted rather than sent straight to the page. ForumHandler turns them
    // into addKeyboardListener calls carrying type "open" or "close".
    keyboardStatusDetector = new KeyboardStatusDetector()
      .registerFragment(this)
      .setVisibilityListener(new KeyboardStatusDetector.KeyboardVisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean keyboardVisible) {
          if (handler == null) {
            return;
          }
          if (keyboardVisible) {
            handler.sendMessage(handler.obtainMessage(KEYBOARD_OPEN));
          } else {
            handler.sendMessage(handler.obtainMessage(KEYBOARD_CLOSE));
          }
        }
      });
    // The battery broadcast is sticky, so it is delivered soon after registration and then on
    // every change. Each delivery pushes deviceStatusDidChange to the page. onDestroy unregisters
    // it.
    getActivity().registerReceiver(deviceStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  // Returns true when it handled the back press. While logging in with a saved URL it reloads that
  // URL. Otherwise it steps back in WebView history if possible. It returns false when neither
  // applies or the WebView is gone.
  public boolean back() {
    if (mWebView != null) {
      if (isLoggingIn && lastInnerAppUrl != null && !lastInnerAppUrl.equals("")) {
        mWebView.loadUrl(lastInnerAppUrl);
        return true;
      } else if (mWebView.canGoBack()) {
        mWebView.goBack();
        return true;
      }
    }
    return false;
  }

  // Registers the native handlers the page can call by name, each receiving the page's data and a
  // reply callback, then installs the WebView and chrome clients.
  private void initWebView() {
    mWebView.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Replies with {"name": [...]}, listing the handler names registered at the moment of the
        // call.
        JSONObject jsonObject = new JSONObject();
        try {
          JSONArray array = new JSONArray();
          for (String handlerName : mWebView.getRegisteredHandlerNameList()) {
            array.put(handlerName);
          }
          jsonObject.put("name", array);
        } catch (Exception e) {
          e.printStackTrace();
        }
        callback.onResult(jsonObject);
      }
    });
    // 监听网页加载完成事件
    mWebView.registerHandler("loadComplete", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // The page signalling that loading is finished hides the spinner, the same as hideLoading.
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
        }
      }
    });

    // 显示关闭按钮
    mWebView.registerHandler("showCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
        }
      }
    });
    // 静默登录
    mWebView.registerHandler("getOauthInfoSilent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Only pages on the base URL's scheme and host are answered. Other pages get no reply at
        // all, not even an error.
        if (!isInnerAppPage()) {
          return;
        }
        try {
          mLoginManagerProxy.getOauthInfoSilent(data, callback);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    //getOauthInfo
    mWebView.registerHandler("getOauthInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (!isInnerAppPage()) {
          return;
        }
        try {
          // The fragment is passed so the proxy can start a login screen. That screen's result
          // comes back through onActivityResult to mLoginManagerProxy.onActivityResult.
          mLoginManagerProxy.getOauthInfo(data, callback, ForumFragment.this);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    //logout
    mWebView.registerHandler("logout", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Unlike the two login handlers, logout does not check isInnerAppPage.
        try {
          mLoginManagerProxy.logOut(callback);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });


    // 隐藏关闭按钮
    mWebView.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Expects {"duration": milliseconds}. Any other data is ignored, and a missing or
        // non-integer duration throws and changes nothing.
        if (!(data instanceof JSONObject)) {
          return;
        }
        if (handler == null) {
          return;
        }
        int duration;
        try {
          duration = ((JSONObject) data).getInt("duration");
          // Removing the pending SHOW_CLOSE restarts the timer on repeated calls. Example: 3000 at
          // t=0 and again at t=1000 shows the button once, at t=4000.
          handler.removeMessages(SHOW_CLOSE);
          handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
          handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    // 显示操作按钮
    mWebView.registerHandler("showActionSheetButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(SHOW_ACTION_SHEET_BUTTON));
        }
      }
    });
    // 隐藏操作按钮
    mWebView.registerHandler("hideActionSheetButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(HIDE_ACTION_SHEET_BUTTON));
        }
      }
    });


    // 隐藏加载动画
    mWebView.registerHandler("hideLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
        }
      }
    });
    // 显示加载动画
    mWebView.registerHandler("showLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
        }
      }
    });

    // 设备状态
    mWebView.registerHandler("getDeviceStatus", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Replies with the JSON string from deviceStatus2Json, or "{}" if reading the status
        // failed.
        callback.onResult(deviceStatus2Json());
      }
    });

    // App 基本信息
    mWebView.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        callback.onResult(deviceInfo2Json());
      }
    });

    // 清除缓存
    mWebView.registerHandler("clearCache", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler != null) {
          // Posted so the cache and cookie clearing runs on the handler's thread.
          handler.sendMessage(handler.obtainMessage(CLEAR_CACHE));
        }
      }
    });

    // 打开二级页面
    mWebView.registerHandler("openWebView", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Opens a secondary page in a new TapTapActivity. "common_webview" makes that fragment use
        // the webview layout. app_id, orientation, locale and site carry over.
        if (getContext() != null) {
          Intent intent = new Intent();
          intent.setClass(getContext(), TapTapActivity.class);
          intent.putExtra("type", "common_webview");
          intent.putExtra("app_id", app_id);
          intent.putExtra("orientation", orientation);
          if (locale != null) {
            intent.putExtra("locale", locale);
          }
          if (site != null) {
            intent.putExtra("site", site);
          }
          // The activity starts only when data is a JSONObject with a "uri" string. getString
          // throws otherwise, and nothing is launched.
          if (data instanceof JSONObject) {
            try {
              String uri = ((JSONObject) data).getString("uri");
              if (uri != null) {
                intent.putExtra("uri", uri);
              }
              // Only one reply is kept. A second openWebView before the first result arrives
              // replaces it, so only the latest caller is answered.
              ForumFragment.this.callback = callback;
              startActivityForResult(intent, OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }
    });

    // 关闭二级页面
    mWebView.registerHandler("closeWebView", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        // Counterpart to openWebView, run in the secondary page. The data's string form goes back
        // as "content", which the opener's onActivityResult passes to the callback it saved.
        Activity activity = getActivity();
        if (activity != null) {
          Intent intent = new Intent();
          if (data != null) {
            intent.putExtra("content", data.toString());
          }
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
        }
      }
    });

    // 打开 嵌入式 浏览器
    mWebView.registerHandler("openBrowser", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        try {
          // Data must be a String; anything else throws a ClassCastException, which is caught
          // here.
          String result = (String) data;
          if (result.length() > 0) {
            // 嵌入式浏览器
            if (result.contains("tapitk://browser/embedded")) {
              // Everything after the first '=' is treated as Base64 HTML. With no '=', indexOf
              // gives -1, so the index is 0 and the whole string is decoded.
              int index = result.indexOf("=") + 1;
              String html = result.substring(index);
              String htmlEnc = new String(Base64.decode(html, Base64.DEFAULT));
              Context context = getContext();
              if (context != null) {
                InternalWebDialog internalWebDialog = new InternalWebDialog(context, htmlEnc, locale);
                internalWebDialog.show();
              }
            }
            // 系统浏览器
            else if (result.contains("tapitk://browser/external")) {
              // Opens clickUrl, the last link caught by the popup window, not a URL taken from the
              // string.
              if (clickUrl != null && clickUrl.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(intent);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    // 支持列表
    mWebView.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
          JSONArray array = new JSONArray();
          for (String handlerName : mWebView.getRegisteredHandlerNameList()) {
            array.put(handlerName);
          }
          jsonObject.put("name", array);
        } catch (Exception e) {
          e.printStackTrace();
        }
        callback.onResult(jsonObject);
      }
    });

    // 发送事件
    mWebView.registerHandler("sendAnalyticsEvent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
      @Override
      public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        try {
          // Expects {"eventName": ..., "properties": {...}}. Success sends no reply. Any failure,
          // such as wrong data or a missing key, replies {"err": message}.
          JSONObject event = (JSONObject) data;
          String eventName = event.getString("eventName");
          JSONObject properties = event.getJSONObject("properties");
          sendAnalyticsEvent(eventName, properties);
        } catch (Exception e) {
          if (callback != null) {
            callback.onResult(errResponse2Json(e.getLocalizedMessage()));
          }
        }
      }
    });

    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The URL is recorded both when a load starts and on each visited-history update, so
        // isInnerAppPage follows URL changes reported either way.
        currentPageUrl = url;
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        currentPageUrl = url;
        super.doUpdateVisitedHistory(view, url, isReload);
      }
    });
    mWebView.setWebChromeClient(new WebChromeClient() {
      private WebChromeClient.CustomViewCallback mCustomViewCallback;
      private View mCustomView;

      @Override
      public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Popup requests get a throwaway WebView whose client cancels every load. The requested
        // URL is kept in clickUrl and sent Base64-encoded to the page's onLinkClick. The page can
        // then call openBrowser with the external form to open it.
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            JSONObject object = new JSONObject();
            try {
              clickUrl = url;
              object.put("url", ForumUtils.encodeToBase64(url));
              mWebView.callHandler("onLinkClick", object.toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            return true;
          }
        });
        // The new WebView must be handed back through the transport in resultMsg, and the message
        // sent, for the popup request to finish.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
      }

      // These overloads are not overrides; they match the method names older WebView versions look
      // up on the chrome client.
      public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        openImageChooserActivity();
      }

      public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        openImageChooserActivity();
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMessage = uploadMsg;
        openImageChooserActivity();
      }


      //For Android ≥ 5.0
      @Override
      public boolean onShowFileChooser(
        WebView webView, ValueCallback<Uri[]> filePathCallback,
        WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true means filePathCallback must later get exactly one value.
        // onActivityResultAboveL delivers it, null included.
        uploadMessageAboveL = filePathCallback;
        openImageChooserActivity();
        return true;
      }

      @Override
      public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // If a custom view is already showing, the new one is dismissed at once through its
        // callback. The first one stays up.
        super.onShowCustomView(view, callback);
        if (mCustomView != null) {
          callback.onCustomViewHidden();
          return;
        }
        // The WebView and the forum container are hidden, and the custom view is put on top of
        // root. onHideCustomView reverses every one of these steps.
        mCustomView = view;
        root.addView(mCustomView);
        mWebView.setVisibility(View.GONE);
        forum.setVisibility(View.GONE);
        mCustomView.setVisibility(View.VISIBLE);
        mCustomView.bringToFront();
        mCustomViewCallback = callback;

      }

      @Override
      public void onHideCustomView() {
        // Returns early when nothing is shown, so mCustomViewCallback is only used after
        // onShowCustomView has set it.
        if (mCustomView == null)
          return;
        root.removeView(mCustomView);
        mWebView.setVisibility(View.VISIBLE);
        forum.setVisibility(View.VISIBLE);
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;
        super.onHideCustomView();
      }
    });

    mWebView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Returning false leaves every key event, back included, to default handling.
        return false;
      }
    });
  }

  // Compares only scheme and host, ignoring case; port and path are not checked. String.valueOf
  // turns a null scheme or host into "null", so the check fails instead of throwing. Example: a
  // page with the base host but http instead of https returns false.
  private boolean isInnerAppPage() {
    String pageUrl = currentPageUrl;
    if (pageUrl == null || baseUrl == null) {
      return false;
    }
    Uri page = Uri.parse(pageUrl);
    Uri base = Uri.parse(baseUrl);
    return base.getScheme().equalsIgnoreCase(String.valueOf(page.getScheme()))
      && base.getHost().equalsIgnoreCase(String.valueOf(page.getHost()));
  }

  // Lets the user pick any openable image through a system chooser. The result returns under
  // FILE_CHOOSER_RESULT_CODE.
  private void openImageChooserActivity() {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (requestCode == FILE_CHOOSER_RESULT_CODE) {
      if (uploadMessage == null && uploadMessageAboveL == null) {
        return;
      }
      // Gives null when cancelled or when there is no intent. The single-Uri callback still gets
      // that null, so the page's file picker finishes.
      Uri result = (intent != null && resultCode == Activity.RESULT_OK) ? intent.getData() : null;
      // When both callbacks are pending, the array callback is answered and the single one stays
      // set.
      if (uploadMessageAboveL != null) {
        onActivityResultAboveL(requestCode, resultCode, intent);
      } else if (uploadMessage != null) {
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
      }
    } else {
      // Results for other request codes go to the login proxy. The finally block answers a pending
      // openWebView for code 10001 even when the proxy throws.
      try {
        mLoginManagerProxy.onActivityResult(requestCode, resultCode, intent);
      } catch (Exception e) {
        // Thrown for a result that is not a login one; the page's own result is answered below either way.
      } finally {
        if (requestCode == OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE) {
          JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback openWebViewCallback = callback;
          if (openWebViewCallback != null) {
            try {
              // A missing intent or extras throws here, and the page then gets "" instead. The
              // callback field is kept after replying.
              Bundle bundle = intent.getExtras();
              String result = bundle.getString("content");
              openWebViewCallback.onResult(result);
            } catch (Exception ex) {
              openWebViewCallback.onResult("");
            }
          }
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
    // Handles multiple selection through ClipData. A data string replaces the ClipData results
    // when both are present. Example: three items in ClipData and no data string gives three URIs.
    // A cancel gives null.
    if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
      return;
    }
    Uri[] results = null;
    if (resultCode == Activity.RESULT_OK) {
      if (intent != null) {
        String dataString = intent.getDataString();
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
          results = new Uri[clipData.getItemCount()];
          for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            results[i] = item.getUri();
          }
        }
        if (dataString != null)
          results = new Uri[]{Uri.parse(dataString)};
      }
    }
    uploadMessageAboveL.onReceiveValue(results);
    uploadMessageAboveL = null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    try {
      // Margins are given in dp and scaled by density. Example: at density 3, a 9dp top margin is
      // 27px. Any exception is caught, leaving the remaining margins unchanged.
      float density = getContext().getResources().getDisplayMetrics().density;

      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        layoutParams.setMargins(0, (int) (9 * density), (int) (10 * density), 0);
        layoutParams.setMarginEnd((int) (10 * density));
        close.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) other.getLayoutParams();
        layoutParams1.setMargins(0, (int) (10 * density), (int) (14 * density), 0);
        layoutParams1.setMarginEnd((int) (14 * density));
        other.setLayoutParams(layoutParams1);

        // While logging in, the WebView is pushed down to make room for the back button: 44dp in
        // portrait and 32dp in landscape. Otherwise its top margin is reset to 0.
        if (isLoggingIn) {
          ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
          layoutParams2.topMargin = (int) ForumUtils.dip2px(getActivity(), 44);
          mWebView.setLayoutParams(layoutParams2);
          ViewGroup.MarginLayoutParams layoutParams3 = (ViewGroup.MarginLayoutParams) back.getLayoutParams();
          layoutParams3.topMargin = (int) ForumUtils.dip2px(getActivity(), 9);
          layoutParams3.setMarginStart((int) ForumUtils.dip2px(getActivity(), 9));
          back.setLayoutParams(layoutParams3);
        } else {
          ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
          layoutParams2.topMargin = 0;
          mWebView.setLayoutParams(layoutParams2);
        }
      } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        layoutParams.setMargins(0, (int) (3 * density), (int) (20 * density), 0);
        layoutParams.setMarginEnd((int) (20 * density));
        close.setLayoutParams(layoutParams);

        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) other.getLayoutParams();
        layoutParams1.setMargins(0, (int) (4 * density), (int) (14 * density), 0);
        layoutParams1.setMarginEnd((int) (14 * density));
        other.setLayoutParams(layoutParams1);

        if (isLoggingIn) {
          ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
          layoutParams2.topMargin = (int) ForumUtils.dip2px(getActivity(), 32);
          mWebView.setLayoutParams(layoutParams2);
          ViewGroup.MarginLayoutParams layoutParams3 = (ViewGroup.MarginLayoutParams) back.getLayoutParams();
          layoutParams3.topMargin = (int) ForumUtils.dip2px(getActivity(), 3);
          layoutParams3.setMarginStart((int) ForumUtils.dip2px(getActivity(), 20));
          back.setLayoutParams(layoutParams3);
        } else {
          ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
          layoutParams2.topMargin = 0;
          mWebView.setLayoutParams(layoutParams2);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dropping the saved callback and every queued message first keeps handler work and late
    // replies from reaching the WebView destroyed below.
    callback = null;
    handler.removeCallbacksAndMessages(null);
    keyboardStatusDetector.setVisibilityListener(null);
    // Pairs with the registerReceiver call in onViewCreated.
    getActivity().unregisterReceiver(deviceStatusReceiver);

    if (mWebView != null) {
      // The WebView is detached from its parent and its history cleared before destroy(). The
      // field is then set to null so back() returns false afterwards.
      mWebView.removeAllViews();
      ((ViewGroup) mWebView.getParent()).removeView(mWebView);
      mWebView.setTag(null);
      mWebView.clearHistory();
      mWebView.destroy();
      mWebView = null;
    }
  }

  private void onDeviceStatusDidChange() {
    // Called for every battery broadcast, so the page gets a fresh status each time.
    mWebView.callHandler("deviceStatusDidChange", deviceStatus2Json());
  }

  private String deviceStatus2Json() {
    String jsonStr = "{}";
    try {
      // registerReceiver with a null receiver only returns the last sticky battery intent; no
      // receiver is registered.
      Intent batteryStatus = getActivity().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Scales the level to a percentage. Example: level 45 with scale 50 gives 90.
      int batteryLevel = level * 100 / scale;

      // 1 while charging, 2 when full, 0 for any other status.
      int chargeState = 0;
      int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      switch (status) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
          chargeState = 1;
          break;
        case BatteryManager.BATTERY_STATUS_FULL:
          chargeState = 2;
          break;
      }

      int networkState = getNetworkState(getActivity());

      JSONObject jobj = new JSONObject();
      jobj.put("batteryStatus", chargeState);
      jobj.put("batteryLevel", batteryLevel);
      jobj.put("networkType", networkState);
      jsonStr = jobj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonStr;
  }

  private String deviceInfo2Json() {
    String jsonStr = "{}";

    try {
      // LANG follows the fragment's locale when one was passed. LOC always uses the device default
      // country.
      Locale loc = locale == null ? Locale.getDefault() : locale;
      JSONObject jobj = new JSONObject();
      jobj.put("PN", "TapTap");
      jobj.put("VN", "1.1.1.a");
      jobj.put("LANG", loc.toString());
      jobj.put("LOC", Locale.getDefault().getCountry());
      jobj.put("PLT", "Android");
      jobj.put("MANUFACTURER", Build.MANUFACTURER);
      jobj.put("MODEL", Build.MODEL);
      // Holds the SDK level as a decimal string, for example "28", not the release name.
      jobj.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
      jobj.put("CPU_ARCHITECTURE", getCpuArchitecture());
      // The numeric Configuration orientation constant as text, for example "1" for portrait and
      // "2" for landscape.
      jobj.put("ORIENTATION", String.valueOf(getOrientation()));
      jsonStr = jobj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonStr;
  }

  private int getOrientation() {
    return this.getResources().getConfiguration().orientation;
  }

  // Returns 0 when no connectivity service or no available active network exists. A Wi-Fi network
  // that is connected or connecting gives 2, and is checked before any cellular type. Otherwise
  // the cellular network type maps to a fixed code, for example HSPA gives 9 and LTE gives 10. Any
  // type not listed gives 1.
  public static int getNetworkState(Context ctx) {
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return 0;
    }
    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
    if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
      NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (wifiNetworkInfo != null) {
        NetworkInfo.State wifiState = wifiNetworkInfo.getState();
        if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
          return 2;
        }
      }
      TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
      switch (tm.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
          return 3;
        case TelephonyManager.NETWORK_TYPE_EDGE:
          return 5;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
          return 7;
        case TelephonyManager.NETWORK_TYPE_CDMA:
          return 4;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
          return 4;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
          return 9;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
          return 6;
        case TelephonyManager.NETWORK_TYPE_LTE:
          return 10;
        default:
          return 1;
      }
    }
    return 0;
  }

  // Uses the first non-null ABI in the device's preference order. Any ABI containing "arm", such
  // as arm64-v8a, becomes "arm". Any containing "x86", such as x86_64, becomes "x86". Others are
  // returned as they are, and "unKnow" is returned when none is found.
  public static String getCpuArchitecture() {
    String abi = "unKnow";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      String[] abiArr = Build.SUPPORTED_ABIS;
      for (String item : abiArr) {
        if (item != null) {
          if (item.contains("arm")) {
            abi = "arm";
          } else if (item.contains("x86")) {
            abi = "x86";
          } else {
            abi = item;
          }
          break;
        }
      }
    } else {
      String item = Build.CPU_ABI;
      if (item != null) {
        if (item.contains("arm")) {
          abi = "arm";
        } else if (item.contains("x86")) {
          abi = "x86";
        } else {
          abi = item;
        }
      }
    }
    return abi;
  }

  // Builds {"err": message}. A null message makes put remove the key, so the result is "{}".
  private String errResponse2Json(String err) {
    String jsonStr = "{}";
    try {
      JSONObject jobj = new JSONObject();
      jobj.put("err", err);
      jsonStr = jobj.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonStr;
  }

  // Each analytics class is looked up by reflection and its static onEvent(String, JSONObject) is
  // called, so neither library has to be present. Each is tried on its own, so a missing first
  // class does not stop the second.
  private void sendAnalyticsEvent(String eventName, JSONObject properties) {
    try {
      Class zenlelixTracker = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTracker");
      Method onEventMethod = zenlelixTracker.getMethod("onEvent", new Class[]{String.class, JSONObject.class});
      onEventMethod.invoke(null, eventName, properties);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      Class tapDbAnalytics = Class.forName("com.tapdb.sdk.TapDB");
      Method onEventMethod = tapDbAnalytics.getMethod("onEvent", new Class[]{String.class, JSONObject.class});
      onEventMethod.invoke(null, eventName, properties);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static final int SHOW_LOADING = 21;
  private static final int HIDE_LOADING = 20;

  // Holds the fragment weakly, so the registered receiver does not keep it alive. Broadcasts
  // arriving after the fragment is collected are ignored.
  private static class DeviceStatusReceiver extends BroadcastReceiver {
    private final WeakReference<ForumFragment> mFragmentWeRef;

    public DeviceStatusReceiver(ForumFragment fragment) {
      mFragmentWeRef = new WeakReference<ForumFragment>(fragment);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      ForumFragment fragment = mFragmentWeRef.get();
      if (fragment == null) {
        return;
      }
      fragment.onDeviceStatusDidChange();
    }
  }

  // Holds the fragment weakly. Messages handled after the fragment is collected do nothing. All
  // view changes happen on the thread whose Looper this handler was created on.
  private static class ForumHandler extends Handler {
    private final WeakReference<ForumFragment> mFragmentWeRef;

    ForumHandler(ForumFragment f) {
      mFragmentWeRef = new WeakReference<ForumFragment>(f);
    }

    @Override
    public void handleMessage(Message msg) {
      ForumFragment fragment = mFragmentWeRef.get();
      switch (msg.what) {
        case KEYBOARD_OPEN:
          if (fragment != null) {
            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("type", "open");
            } catch (JSONException | NullPointerException e) {
              e.printStackTrace();
            }
            fragment.mWebView.callHandler("addKeyboardListener", jsonObject);
          }
          break;
        case KEYBOARD_CLOSE:
          if (fragment != null) {
            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("type", "close");
            } catch (JSONException | NullPointerException e) {
              e.printStackTrace();
            }
            fragment.mWebView.callHandler("addKeyboardListener", jsonObject);
          }
          break;
        case HIDE_CLOSE:
          if (fragment != null) {
            fragment.close.setVisibility(View.INVISIBLE);
          }
          break;
        case SHOW_CLOSE:
          if (fragment != null) {
            fragment.close.setVisibility(View.VISIBLE);
          }
          break;

        case HIDE_ACTION_SHEET_BUTTON:
          if (fragment != null) {
            fragment.other.setVisibility(View.INVISIBLE);
          }
          break;
        case SHOW_ACTION_SHEET_BUTTON:
          if (fragment != null) {
            fragment.other.setVisibility(View.VISIBLE);
          }
          break;

        case HIDE_LOADING:
          if (fragment != null) {
            fragment.loading.setVisibility(View.INVISIBLE);
          }
          break;
        case SHOW_LOADING:
          if (fragment != null) {
            fragment.loading.setVisibility(View.VISIBLE);
          }
          break;
        case CLEAR_CACHE:
          if (fragment != null) {
            // clearCache(true) also removes disk files. Cookies are then cleared with the API for
            // the running SDK level: a CookieSyncManager sync before Lollipop, and the
            // asynchronous removeAllCookies after, whose result is ignored.
            fragment.mWebView.clearCache(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              CookieSyncManager.getInstance().startSync();
              CookieManager instance = CookieManager.getInstance();
              instance.removeAllCookie();
              instance.removeSessionCookie();
              CookieSyncManager.getInstance().stopSync();
              CookieSyncManager.getInstance().sync();
            } else {
              CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                }
              });
            }
          }
          break;
      }
    }
  }

  // Reply owed to the page's last openWebView call. openWebView sets it, onActivityResult answers
  // it, and onDestroy clears it.
  private JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback;
}
