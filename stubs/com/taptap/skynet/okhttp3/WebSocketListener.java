// Stand-in for okhttp3.WebSocketListener as repackaged in com.taptap.skynet: the events of a web socket, called
// on the socket's reader thread.
package com.taptap.skynet.okhttp3;

public abstract class WebSocketListener {
    public void onOpen(WebSocket webSocket, Response response) {
    }

    public void onMessage(WebSocket webSocket, String text) {
    }

    public void onClosing(WebSocket webSocket, int code, String reason) {
    }

    public void onClosed(WebSocket webSocket, int code, String reason) {
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    }
}
