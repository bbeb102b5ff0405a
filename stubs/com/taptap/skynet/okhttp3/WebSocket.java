// Stand-in for okhttp3.WebSocket as repackaged in com.taptap.skynet: an open web socket (see OkHttpClient.newWebSocket).
package com.taptap.skynet.okhttp3;

public interface WebSocket {
    boolean close(int code, String reason);

    void cancel();
}
