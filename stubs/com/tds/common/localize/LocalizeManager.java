// Stand-in for the TDS common library's com.tds.common.localize.LocalizeManager: a named store of texts; a key is
// looked up as a string resource of that name in the app (the context TdsInitializer.init was given).
package com.tds.common.localize;

import android.content.Context;

import com.tds.TdsInitializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizeManager {

    private static final Map<String, LocalizeStore> stores = new ConcurrentHashMap<>();

    public static LocalizeStore getLocalizeStore(String name) {
        LocalizeStore store = stores.get(name);
        if (store == null) {
            store = new LocalizeStore();
            stores.put(name, store);
        }
        return store;
    }

    public static class LocalizeStore {
        public String getStringValue(String key) {
            Context context = TdsInitializer.getContext();
            if (context == null) {
                return null;
            }
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            return id == 0 ? null : context.getString(id);
        }
    }
}
