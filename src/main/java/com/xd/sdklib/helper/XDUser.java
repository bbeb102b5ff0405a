/*
 * Holds the one current account as a static XDUser and fills it from server JSON. setUser builds a
 * fresh instance from a login response only when that response's token differs from the current
 * one; its constructor saves the token through XDStoreToken. setUserByToken reads the saved token
 * back and copies profile fields into the existing instance, creating one if needed. Instance
 * getters mostly read the shared static user, and static setters change it and do nothing when it
 * is null. logout clears the saved tokens and cookies and drops the instance.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.webkit.CookieManager;

import com.xd.sdklib.helper.api.TapBindHelper;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {

    private int authoriz_state;
    private String id = "";                    //用户TOKEN
    private String RealID = "";            //用户的id
    private String name = "";            //用户名
    private JSONObject start_params = null;
    private JSONObject origin_data = null;
    private String site = "";                //渠道
    private boolean isBinded = false;        //是否绑定心动
    private String xd_id = "";                //心动ID
    private String phone = "";                //绑定的电话
    private String fullName = null;            //实名认证-----真实姓名
    private String idCardNumber = null;        //实名认证-----身份证号
    private String taptap_id = null;        //tap账号的id
    private String taptap_name = null;        //tap账号的昵称
    private String userInfo = "";            //二次授权时需要上传给服务器的 心动渠道特有参数
    private String roleId = null;
    private String roleName = null;
    private String roleAvatarUrl = null;
    private Bitmap roleAvatar = null;
    /**
     * Set only from is_anonymous: the value 1 gives true, any other int gives false, and a missing
     * key keeps the previous value.
     */
    private boolean isAnonymous;
    private String antiAnddictionToken = "";//防沉迷提交token
    private String authErrorInfo = "";

    private String game = "";
    private int fcm = 0;    //是否开启防沉迷认证

    /**
     * The shared account. setUser and setUserByToken set it, and logout clears it.
     */
    private static XDUser user = null;

    // 当用户成功登录游戏之后才设置此值
    private boolean isLoginSuccess = false;

    /**
     * These getters read the static user rather than this instance, and return "" (0 for
     * getFcmSwitch) when no user exists.
     */
    public String getGame() {
        if (user != null)
            return user.game;
        return "";
    }

    public String getToken() {
        if (user != null)
            return user.id;
        return "";
    }

    public String getID() {
        if (user != null)
            return user.RealID;
        return "";
    }

    public String getXdId() {
        if (user != null)
            return user.xd_id;
        return "";
    }

    public String getSite() {
        if (user != null)
            return user.site;
        return "";
    }

    public String getAntiAnddictionToken() {
        if (user != null)
            return user.antiAnddictionToken;
        return "";
    }

    /**
     * Example: the current token is "a". Data whose token is also "a" keeps the existing instance
     * untouched. Data with token "b" replaces it with a new instance built from that data. Either
     * way the current user is returned.
     */
    public static XDUser setUser(JSONObject data) {
        if (!hasLoggedin(data)) {
            // The login-success flag survives the replacement, so rebuilding from a new response
            // does not reset a session the game already confirmed.
            boolean isLoginSuccess = false;
            if (user != null) {
                isLoginSuccess = user.isLoginSuccess;
            }
            user = new XDUser(data);
            user.isLoginSuccess = isLoginSuccess;
        }

        return user;
    }

    public int getFcmSwitch() {
        if (user != null) {
            return user.fcm;
        }
        return 0;
    }

    /**
     * Unlike setUser, this keeps the existing instance, so fields whose keys are absent keep their
     * earlier values.
     */
    public static XDUser setUserByToken(JSONObject data) {
        if (user == null)
            user = new XDUser();

        XDStoreToken token = new XDStoreToken(XDPlatform._context);
        user.id = token.getToken();

        try {
            // getString throws when id or name is missing. The catch below then skips all later
            // fields, leaving only what was set so far.
            user.RealID = data.getString("id");
            user.name = data.getString("name");
            user.userInfo = data.optString("userInfo", "");//第二次授权使用
            if (data.has("site")) {
                user.site = data.getString("site");
                // An empty site makes the token equal RealID, which is what isGuester tests.
                if (user.site.equals("")) user.id = user.RealID;
            }
            if (data.has("tmp_to_xd")) {
                user.isBinded = data.getBoolean("tmp_to_xd");
            }
            if(data.has("xd_id")){
                user.xd_id = data.getString("xd_id");
            }
            if(data.has("phone")){
                user.phone = data.getString("phone");
            }
            if(data.has("authoriz_state")){
                user.authoriz_state = data.getInt("authoriz_state");
            }
            // This assumes userInfo is a JSON object; its mobile overrides the phone set above, and
            // a key it lacks (a user not yet verified) keeps that phone and leaves the name and id
            // card number null. Earlier optString read the same key as a string.
            if (data.has("userInfo")) {
                JSONObject obj = data.getJSONObject("userInfo");
                user.phone = obj.optString("mobile", user.phone);
                user.fullName = obj.optString("fullName", null);
                user.idCardNumber = obj.optString("idCardNumber", null);
            }
            if (data.has("taptap_id"))
                user.taptap_id = data.getString("taptap_id");
            if (data.has("taptap_nickname"))
                user.taptap_name = data.getString("taptap_nickname");
            if (data.has("anti_addiction_token")) {
                user.antiAnddictionToken = data.getString("anti_addiction_token");
            }
            if (data.has("game")) {
                user.game = data.getString("game");
            }
            if (data.has("fcm")) {
                user.fcm = data.getInt("fcm");
            }
            if (data.has("is_anonymous")) {
                user.isAnonymous = data.getInt("is_anonymous") == 1;
            }
            // Unlike the other optional keys, the error text is reset on every call, so a stale
            // message does not outlive a later successful response.
            if (data.has("shiming_failed_msg")) {
                user.authErrorInfo = data.getString("shiming_failed_msg");
            } else {
                user.authErrorInfo = "";
            }
            try {
                JSONObject json = new JSONObject();
                json.put("xd_userId", user.RealID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Returns null before any login and after a logout that dropped the user.
     */
    public static XDUser getUser() {
        return user;
    }

    /**
     * Dereferences the static user directly, so a user must already be set.
     */
    public static String getUserName() {
        return user.name;
    }

    /**
     * 获取toker上带的二次授权信息
     */
    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getAuthErrorInfo() {
        return authErrorInfo;
    }

    /**
     * When no user exists, reports code 6 to the platform listener and changes nothing. If name is
     * present but site is missing, name is updated before the exception skips site.
     */
    public static void setUserName(JSONObject json) {
        try {
            if (user == null) {
                XDPlatform.getLis().onResult(6, "内部异常");
                return;
            }
            user.name = json.getString("name");
            user.site = json.getString("site");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public XDUser() {

    }

    /**
     * The token is saved to storage at once, so setUserByToken can read it back later. RealID
     * prefers uuid, then user_id, and stays "" when both are absent.
     */
    private XDUser(JSONObject data) {
        this.id = getToken(data);
        new XDStoreToken(XDPlatform._context).setToken(this.id);

        try {
            if (data.has("uuid"))
                this.RealID = data.getString("uuid");
            else if (data.has("user_id"))
                this.RealID = data.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears stored tokens, cookies (the WebView's too, ending the web session) and the auto-login URL even when no user is logged in; the
     * static user is dropped only when it holds a non-empty token.
     */
    public static void logout() {
        new XDStoreToken(XDPlatform._context).cleanToken();
        XDHTTPService.clearAllCookie();
        CookieManager.getInstance().removeAllCookies(null);
        new XDthirdAccesstoken(XDPlatform._context).cleanToken();
        if (hasLoggedin())
            user = null;
        XDLoginService.AUTOLOGINURL = "";
        TapBindHelper.clearCurrentTapToken();
        try {
            JSONObject json = new JSONObject();
            json.put("xd_userId", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logged in means an instance exists and its token is non-empty.
     */
    public static boolean hasLoggedin() {
        if (user == null || user.id.equals(""))
            return false;
        return true;
    }

    public static boolean hasLoginSuccess() {
        return hasLoggedin() && user.isLoginSuccess;
    }

    /**
     * Example: current token "abc" and argument "abc" give true; any other string, or no login,
     * gives false.
     */
    public static boolean hasLoggedin(String token) {
        if (!hasLoggedin())
            return false;
        return user.id.equals(token);
    }

    /**
     * A response with no token key yields "". That never equals a logged-in token, which is
     * non-empty, so setUser always rebuilds in that case.
     */
    public static boolean hasLoggedin(JSONObject data) {
        return hasLoggedin(getToken(data));
    }

    /**
     * Key priority is access_token, then uuid, then id. This returns "" when none is present or
     * when a value is not a String.
     */
    private static String getToken(JSONObject data) {
        String token = "";
        try {
            // access_token goes through toString, so a numeric value is accepted. uuid and id are
            // cast, so a non-String there throws and the catch returns "".
            if (data.has("access_token"))
                token = data.get("access_token").toString();
            else if (data.has("uuid"))
                token = (String) data.get("uuid");
            else if (data.has("id"))
                token = (String) data.get("id");
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
        return token;
    }

    /**
     * Writes app, sid, servername and type into start_params itself and returns that same object,
     * or null when start_params is null. The "lastserver" keys are chosen when origin_data has
     * lastserver; otherwise newsid and newserver are used.
     */
    public JSONObject getStartParams() {
        JSONObject json = null;
        if (start_params != null) {
            try {
                if (origin_data.has("lastserver")) {
                    json = this.start_params;
                    json.put("app", "jsandroid");
                    json.put("sid", origin_data.getString("lastsid"));
                    json.put("servername", origin_data.getString("lastserver"));
                    json.put("type", "lastserver");
                } else {
                    json = this.start_params;
                    json.put("app", "jsandroid");
                    json.put("sid", origin_data.getString("newsid"));
                    json.put("servername", origin_data.getString("newserver"));
                    json.put("type", "newserver");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Adds only sid, chosen by getCurrentServerId, to the same start_params object. Returns null
     * when start_params is null.
     */
    public JSONObject getStartParamByApp(String app) {
        JSONObject json = null;
        if (start_params != null) {
            try {
                json = this.start_params;
                json.put("sid", this.getCurrentServerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Prefers lastsid and falls back to newsid. Throws JSONException when neither key exists.
     */
    private String getCurrentServerId() throws JSONException {
        if (origin_data.has("lastsid")) {
            return origin_data.getString("lastsid");
        }
        return origin_data.getString("newsid");
    }

    /**
     * A guest is an account whose token equals its own id. setUserByToken produces this when the
     * site is empty.
     */
    public boolean isGuester() {
        return id.equals(RealID) ? true : false;
    }

    public boolean isBinded() {
        return isBinded;
    }

    public String getPhone() {
        return phone;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public String getTaptap_id() {
        return taptap_id;
    }

    public String getTaptap_name() {
        return taptap_name;
    }

    public int getAuthoriz_state() {
        return authoriz_state;
    }

    /**
     * These static setters change the shared user and are ignored when no user exists.
     */
    public static void setPhone(String phone) {
        if (user != null) {
            user.phone = phone;
        }
    }

    public static void setFullName(String fullName) {
        if (user != null) {
            user.fullName = fullName;
        }
    }

    public static void setIdCartNumber(String id) {
        if (user != null) {
            user.idCardNumber = id;
        }
    }

    public static void setTapTapName(String tapTapName) {
        if (user != null) {
            user.taptap_name = tapTapName;
        }
    }

    public static void setTapTapId(String tapTapId) {
        if (user != null) {
            user.taptap_id = tapTapId;
        }
    }

    public static void setAuthoriz_state(int authoriz_state) {
        if (user != null) {
            user.authoriz_state = authoriz_state;
        }
    }

    /**
     * Any cached avatar bitmap is dropped so it no longer belongs to a different role than the one
     * now stored.
     */
    public static void setRole(String roleId, String roleName, String roleAvatarUrl) {
        if (user != null) {
            user.roleId = roleId;
            user.roleName = roleName;
            user.roleAvatarUrl = roleAvatarUrl;
            user.roleAvatar = null;
        }
    }

    public static void clearRole() {
        if (user != null) {
            user.roleId = null;
            user.roleName = null;
            user.roleAvatar = null;
            user.roleAvatarUrl = null;
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleAvatarUrl() {
        return roleAvatarUrl;
    }

    public Bitmap getRoleAvatar() {
        return roleAvatar;
    }

    /**
     * Although this is an instance method, it writes the avatar onto the static user.
     */
    public void setRoleAvatar(Bitmap avatar) {
        if (user != null) {
            user.roleAvatar = avatar;
        }
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    /**
     * Sets only this instance's flag; setUser copies it onto any replacement instance.
     */
    public void setLoginSuccess(boolean loginSuccess) {
        isLoginSuccess = loginSuccess;
    }

    public boolean isLoginSuccess() {
        return isLoginSuccess;
    }
}
