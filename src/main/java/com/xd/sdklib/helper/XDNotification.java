package com.xd.sdklib.helper;

import org.json.JSONObject;

/**
 * Callbacks of the SDK's asynchronous account and pay steps.
 */
public class XDNotification {

    /**
     * Logout only reports that it finished, so done() carries no data.
     */
    public interface Logout {
        void done();
    }

    public interface CreateOrder {
        void loaded(JSONObject data);
    }

    public interface SignOrder {
        void loaded(JSONObject param);
    }

    public interface CheckSign {
        void loaded(JSONObject result);
    }
}
