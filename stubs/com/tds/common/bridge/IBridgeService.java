// Stand-in for the TDS common library's bridge: com.tds.common.bridge.IBridgeService (marker of a bridge service).
package com.tds.common.bridge;

public interface IBridgeService {
}
