// Stand-in for the TapTap login SDK (com.taptap.sdk.Profile): the signed-in account's public profile.
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

    public String name;
    public String avatar;
    public String openid;
    public String unionid;

    Profile(String openid, String unionid, String name, String avatar) {
        this.openid = openid;
        this.unionid = unionid;
        this.name = name;
        this.avatar = avatar;
    }

    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("avatar", avatar);
            object.put("openid", openid);
            object.put("unionid", unionid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
