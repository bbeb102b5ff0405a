package com.brivania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brivania.core.api.FYOAIDControllerInterface;
import com.brivania.core.manager.FYCoreConfigManager;
import com.brivania.core.manager.FYServerConfigManager;
import com.brivania.core.utils.FYDeviceInfo;
import com.brivania.core.utils.FYOAIDUtil;
import com.brivania.core.utils.FYSignUtils;
import com.brivania.core.utils.FYStorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import stubserver.FyConfigApi;
import stubserver.StubServer;

/**
 * The FY core library's start: an example app (not part of the library) under Robolectric (its Android host here,
 * whose manifest names FYApplication) with the stand-in server. The app sets its config, lets FYServerConfigManager
 * fetch the server config through the production URL, signs a parameter map, stores and reads back an encrypted
 * value and asks for the OAID; each result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppRun {

    private static final String APP_ID = "example-app";
    private static final String APP_KEY = "example-key";

    @Test
    public void run() throws Exception {
        // the host's part: the server knows the app's key and this debug device; the app's screen (for the OAID)
        StubServer.start();
        // The stub server must hold the same key the app signs with, or the server config cannot
        // verify.
        FyConfigApi.APP_KEYS.put(APP_ID, APP_KEY);
        // Listing this device is what turns isReportLogIfNeed true once the config arrives, and
        // the wait below keys on it.
        FyConfigApi.DEBUG_DEVICES.add(FYDeviceInfo.getDeviceUUID());
        Robolectric.buildActivity(Activity.class).setup();

        FYCoreConfigManager config = FYCoreConfigManager.getInstance();
        config.setGameAppId(APP_ID);
        config.setGameChannelId("example-channel");
        config.setGameAppKey(APP_KEY);
        config.init();
        FYServerConfigManager server = FYServerConfigManager.getInstance();
        // Waits at most 500 rounds of 20 ms (about 10 s), idling the main looper so callbacks
        // posted to it run; it ends early once the config has come.
        for (int i = 0; i < 500 && !server.isReportLogIfNeed(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("[server config] server time " + server.getServerTime()
                + ", debug device: " + server.isReportLogIfNeed() + ", start-up id " + server.getStartUpId());

        // TreeMap keeps the keys sorted, so the printed map always reads level before role.
        Map<String, String> params = new TreeMap<>();
        params.put("role", "knight");
        params.put("level", "7");
        System.out.println("[sign] " + params + ": " + FYSignUtils.sign(params, APP_KEY));

        FYStorageUtils storage = new FYStorageUtils();
        // The stored value is ciphertext, so getString shows it encrypted; reading it back needs
        // the same password.
        storage.setEncryptString("save", "example-password", "gold=120");
        System.out.println("[storage] stored " + storage.getString("save")
                + ", read back " + storage.getDecryptString("save", "example-password"));

        FYOAIDUtil.getInstance().getOAID(new FYOAIDControllerInterface() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                System.out.println("[oaid] " + oaid);
            }

            @Override
            public void onOAIDGetError(String msg) {
                System.out.println("[oaid] error: " + msg);
            }
        });
        // Checked last, so every result is printed even when the config never came.
        if (!server.isReportLogIfNeed()) {
            throw new AssertionError("no server config came");
        }
    }
}
