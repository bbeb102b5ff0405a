// Stand-in for the TDS common library's bridge: com.tds.common.bridge.BridgeCallback (answer sent back over the bridge).
package com.tds.common.bridge;

public interface BridgeCallback {
    void onResult(String result);
}
