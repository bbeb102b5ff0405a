/*
 * Builds and sends the payment requests: creating an order, getting an order signed, checking a
 * sign string, and forwarding charge parameters to a given URL. Order creation picks a guest or
 * logged-in endpoint from the current XDUser. Signing builds an MD5 digest with getDigest over the
 * parameters sorted by key. Failed order creation or signing reports result code 18, dismisses the
 * progress bar and closes XDPayActivity. A session failure is posted to a main-looper Handler,
 * which shows an alert, logs out and reopens login.
 */
package com.xd.sdklib.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdklib.helper.http.JsonArrayHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDServerService {
	/**
	 * Logged-in users post to this absolute URL and the next one serves guests, while the relative
	 * paths below are passed to XDHTTPService to resolve.
	 */
	private static String CREATE_NEW_ORDER_V3 = "https://api.payment-host.example/v3/sdk/create_order"; 
	private static String CREATE_NEW_GUEST_ORDER_v3 = "https://api.payment-host.example/v3/sdk/create_temp_order"; 
	private static String SIGN_ORDER = "/sdk/alipay_sign";
	private static String SIGN_UNIFIED_ORDER = "/sdk/alipay_unified_order";
	
	private static String CHECK_SIGN = "/sdk/alipay_check_sign";
	
//  会话失效时提示用户，注销后重新登录
	private static final Handler oauth_mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			// The Handler is bound to the main Looper, so this alert runs on the UI thread even
			// when a network callback posts from elsewhere. The click logs out the local user and
			// then the platform. Result code 7 and the login screen wait for the platform's done
			// callback.
			XDView.alert("当前会话已失效，请重新登录！", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					XDUser.logout();
					XDPlatform.getInstance().logout(new XDNotification.Logout(){
						@Override
						public void done() {
							XDCore.getInstance().getRetInfo().onResult(7,"");
							XDPlatform.getInstance().openLogin();
						}
					});
				}
			});
		}
	};
	
	
	/**
	 * Sends sign_string as a GET parameter. Only a successful JSON response reaches isSign.loaded,
	 * and both failure overloads return without any callback.
	 */
	public static void checkSign(final XDNotification.CheckSign isSign,String signString){
		Map<String, String> params = new HashMap<String, String>();
		params.put("sign_string", signString);
		XDHTTPService.get(CHECK_SIGN, params, new JsonHttpResponseHandler() {
				@Override
				public void onFail(int statusCode, String errMsg) {
					
				}
				@Override
				public void onFail(int statusCode, JSONObject result) {
					
				}		
				@Override
				public void onSuccess(JSONObject response) {
					isSign.loaded(response);
				}
			});
	}
	
	public static void signOrderInfo(final XDNotification.SignOrder signOrder,JSONObject params){
		// The signed order info is posted as JSON to a URL built by getOauth2 from the
		// unified-order path.
		String url = XDHTTPService.getOauth2(SIGN_UNIFIED_ORDER, 2);
		JSONObject postData = new JSONObject();
		Map<String, String > newParams = new HashMap<String, String>();
		String subject = "";
		try {
			// A missing id, appid or appAmount throws JSONException into the outer catch, which
			// skips the rest of this block. In that case no sign is added, but the request is
			// still posted with the entries already put.
			newParams.put("id",params.getString("id"));
			newParams.put("client_id", params.getString("appid"));
			newParams.put("amount", params.getString("appAmount"));
			String sub = "detail";
			newParams.put("body", sub);
			newParams.put("notify_url", "");
			boolean isFailed = false;
			
			try {
				// The signed subject is the URL-encoded product name. If Product_Name is missing
				// or cannot be encoded, the fixed default text below is used instead.
				newParams.put("subject", URLEncoder.encode(params.getString("Product_Name"),"utf-8"));
				subject = params.getString("Product_Name");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				isFailed = true;
			} catch (JSONException e) {
				e.printStackTrace();
				isFailed = true;
			}
			if (isFailed) {
				try {
					newParams.put("subject", URLEncoder.encode("心动游戏道具支付","UTF-8"));
					subject = "心动游戏道具支付";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			//Map按key名排序 start
			
			Set<String>  keys = newParams.keySet();
			// Sorting the keys makes the signed string independent of HashMap order. For example:
			// amount=6&body=detail&client_id=a&id=1&notify_url=&subject=x.
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(keys);
			Collections.sort(list);
			String signStr = "";
			for(String str : list){
				signStr += str+"="+newParams.get(str)+"&";
			}
			// Drops the trailing '&' left by the loop. The list always holds six keys when this
			// line is reached, so the string is never empty here.
			signStr = signStr.substring(0,signStr.length()-1);
			
			
			
			//Map按key名排序 end
			newParams.put("sign",getDigest(signStr));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			Set<Map.Entry<String, String>> set = newParams.entrySet();
			for(Map.Entry<String, String> entry : set){
				// Each map entry, including sign, is copied into the JSON request body.
				if (entry.getKey().equals("title")) {
					postData.put(entry.getKey(), subject);
				}else{
					postData.put(entry.getKey(), entry.getValue());
				}
				
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		

		
		XDHTTPService.post_(url, postData, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				signOrder.loaded(response);
			}		
			@Override
			public void onFail(int statusCode, String errMsg) {
				// On a network failure the error goes to XDPlatform's listener. A JSON failure
				// instead shows a toast and reports through XDCore's result listener.
				XDPlatform.getLis().onResult(18,"网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
			@Override
			public void onFail(int statusCode, JSONObject result) {
				XDPlatform.dismissProgressBar();
				OnResultListener lis = XDCore.getInstance().getRetInfo();
				Toast.makeText(XDPlatform._context, "获取订单失败", Toast.LENGTH_SHORT).show();	
				lis.onResult(18, "sign order failed");
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	};
	/**
	 * Each value in params is copied as a string into a new object, which is posted with the
	 * caller's handler. A JSONException stops the copy partway, and the keys copied so far are
	 * still sent.
	 */
	public static void getPingxxCharge(String gatherUrl ,JSONObject params,JsonHttpResponseHandler postHandler){
		JSONObject postData = new JSONObject();
		
		Iterator<String> it = params.keys();
		try {
			while(it.hasNext()){
				String key = it.next();
				postData.put(key, params.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		XDHTTPService.post(gatherUrl, postData, postHandler);
	}
	public static void createNewOrder(final XDNotification.CreateOrder createOrder,final int fee,final Map<String, String> info){
		XDUser user = XDUser.getUser();
		// Without a logged-in or guest user no request is made, and the listener gets code 18.
		if(user == null){
			XDCore.getInstance().getRetInfo().onResult(18, "");
			return;
		}
		boolean isGuester = user.isGuester();
		
		// Guests use the temp-order endpoint and send their token as temp_uid. Other users send it
		// as access_token.
		String url = isGuester ? CREATE_NEW_GUEST_ORDER_v3 : CREATE_NEW_ORDER_V3;
		String token = user.getToken();
		
		JSONObject params = new JSONObject();
		
		try {
			params.put("client_id", info.get("appid"));
			if (info.get("paymentType") != null) {
				params.put("paymentType", info.get("paymentType"));
			}else{
				// If paymentType is not given, alipay is used.
				params.put("paymentType", "alipay");
			}
			// The fee is divided by 100 and sent as a float string, so 600 becomes "6.0" and 1
			// becomes "0.01".
			params.put("amount", "" + fee/100f);
			if(isGuester){
				params.put("temp_uid", token);
			}else{
				params.put("access_token", token);
			}
			params.put("order_id", info.get("orderid"));
			if (info.get("sid") != null) {
				params.put("sid", info.get("sid"));
			}
			if (info.get("ext") != null) {
				params.put("ext", info.get("ext"));
			}
			
			if (info.get("product_id") != null) {
				params.put("product_id", info.get("product_id"));
			}
			
			if (info.get("role_id") != null) {
				params.put("role_id", info.get("role_id"));
			}
			if (info.get("subPayment") != null) {
				params.put("subPayment", info.get("subPayment"));
			}
			
			String adChannel = AdSdkUtill.getAdChannel(XDPlatform.getActivity());
			if(adChannel != null){
				params.put("adChannel", adChannel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		XDHTTPService.post_(url, params, new JsonArrayHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// When status is true, the data object goes to createOrder.loaded. When it is
					// false, the title is reported with code 18 and the pay screen is closed.
					boolean status = response.getBoolean("status");
					if (status) {
						JSONObject data = response.getJSONObject("data");
						createOrder.loaded(data);
					} else {
						String title = response.getString("title");
						Log.e(XDCore.TAG,"pay error:"+title);
						XDPlatform.getLis().onResult(18,title);
						XDPlatform.dismissProgressBar();
						ActivityManager.getInstance().finishActivity(XDPayActivity.class);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onSuccess(JSONArray response) {
				final OnResultListener lis = XDCore.getInstance().getRetInfo();
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
				try {
					JSONObject err = response.getJSONObject(0);
					String title = err.getString("title");
					String msg = err.getString("msg");
					int type = err.optInt("type", 0);
					if (type == 0) {//0：提示类，单按钮
						AccountLimitTip.showAccountLimitTip(6, title, msg, lis, 1);
					} else {//其他：需要重新进行身份认证
						XDUser.setAuthoriz_state(0);
						AccountLimitTip.showAccountLimitTip(8, title, msg, new OnResultListener(){
							@Override
							public void onResult(int ret, String msg) {
								// Result 2 reports code 25 and calls createNewOrder again with the
								// same fee and info. Any other result reports code 19.
								if (ret == 2) {// 2：重新进行身份认证
									lis.onResult(25, "");
									XDServerService.createNewOrder(createOrder, fee, info);//重新请求下单
								} else {
									lis.onResult(19, "");
								}
								
							}
						}, 3);
					}
				} catch (Exception e) {
					// An empty array, a missing title or msg, or any other exception ends in a
					// toast and code 18.
					e.printStackTrace();
					Toast.makeText(XDPlatform._context, "支付失败", Toast.LENGTH_SHORT).show();
					lis.onResult(18, "");
				}
			}
			@Override
			public void onFail(int statusCode, String errMsg) {
				XDPlatform.getLis().onResult(18,"网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
			@Override
			public void onFail(int statusCode, JSONArray response) {
				OnResultListener lis = XDCore.getInstance().getRetInfo();
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
				try {
					JSONObject err = response.getJSONObject(0);
					String title = err.getString("title");
					String msg = err.getString("msg");
                    // Unlike the success path, a failed array reply always shows the single-button
                    // tip.
                    AccountLimitTip.showAccountLimitTip(6, title, msg, lis, 1);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(XDPlatform._context, "支付失败", Toast.LENGTH_SHORT).show();
					lis.onResult(18, "");
				}
			}
			
			@Override
			public void onFail(int statusCode, JSONObject result) {// 用户信息异常，需要重新登录
				XDPlatform.dismissProgressBar();
				Message message = new Message();
				oauth_mHandler.sendMessage(message);
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);				
			}
		});		
	}
	
	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, two characters per byte, 32 characters in
	 * all.
	 */
	public static String getDigest(String str){		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] bytes = md.digest();
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask 0xFF turns a signed byte like -1 into 255, which gives "ff". A single-digit
			// result such as "a" from 0x0A is padded to "0a".
			if ((Integer.toHexString(0xFF & bytes[i]).length()) == 1) {
				stringbuffer.append("0");
				stringbuffer.append(Integer.toHexString(0xFF & bytes[i]));
			} else {
				stringbuffer.append(Integer.toHexString(0xFF & bytes[i]));
			}
		}
		return stringbuffer.toString().toLowerCase();
	}
}
