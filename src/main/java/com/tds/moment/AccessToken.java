package com.tds.moment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TapTap access token as NoticeHandler signs with it: key id and MAC key, read from the token
 * JSON that the TapLogin service hands out.
 */
public class AccessToken {
    public String kid;
    public String mac_key;

    public AccessToken(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // A missing kid or mac_key throws JSONException; other keys are ignored.
        kid = object.getString("kid");
        mac_key = object.getString("mac_key");
    }
}
