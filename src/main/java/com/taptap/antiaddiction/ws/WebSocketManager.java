/*
 * Keeps at most one web socket, reached through a single shared instance. init replaces any
 * earlier socket and connects with a bearer token, and every listener event is reposted through a
 * main-looper Handler before it reaches the receiver. init and close are synchronized on the
 * instance, so closing cannot interleave with setting up a new socket.
 */
package com.taptap.antiaddiction.ws;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;
import com.taptap.skynet.okhttp3.WebSocket;
import com.taptap.skynet.okhttp3.WebSocketListener;

/**
 * The kit's web socket to the anti-addiction server, open while the game is in front. Its events reach the
 * IReceiveMessage on the main thread.
 */
public class WebSocketManager {
  private static final String WS_URL = "wss://api-sdk.xd.com/v3/fcm/ws";
  private static final WebSocketManager INSTANCE = new WebSocketManager();

  private final OkHttpClient client = new OkHttpClient.Builder().build();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The current socket, or null after close; guarded by the instance lock.
   */
  private WebSocket webSocket;

  public static WebSocketManager getInstance() {
    return INSTANCE;
  }

  /** Connects with the player's token, closing a socket still open. */
  public synchronized void init(String accessToken, String clientId, String gameName, final IReceiveMessage receiveMessage) {
    // Closes the previous socket first, so a second init does not leave the earlier connection
    // open.
    close();
    // A null client id or game name is sent as an empty query parameter.
    String url = Uri.parse(WS_URL).buildUpon()
      .appendQueryParameter("client_id", clientId == null ? "" : clientId)
      .appendQueryParameter("game", gameName == null ? "" : gameName)
      .build().toString();
    Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken).build();
    // Connecting is asynchronous: newWebSocket returns at once, and the outcome arrives through
    // onOpen or onFailure.
    webSocket = client.newWebSocket(request, new WebSocketListener() {
      @Override
      public void onOpen(WebSocket socket, Response response) {
        post(new Runnable() {
          @Override
          public void run() {
            receiveMessage.onConnectSuccess();
          }
        });
      }

      @Override
      public void onMessage(WebSocket socket, final String text) {
        post(new Runnable() {
          @Override
          public void run() {
            receiveMessage.onMessage(text);
          }
        });
      }

      @Override
      public void onClosed(WebSocket socket, int code, String reason) {
        post(new Runnable() {
          @Override
          public void run() {
            receiveMessage.onClose();
          }
        });
      }

      @Override
      public void onFailure(WebSocket socket, Throwable t, Response response) {
        // Logged only in debug mode; the receiver gets onConnectFailed both for a failed connect
        // and for a connection that breaks later.
        LogUtil.logd("WebSocketManager", "onFailure: " + t);
        post(new Runnable() {
          @Override
          public void run() {
            receiveMessage.onConnectFailed();
          }
        });
      }
    });
  }

  private void post(Runnable runnable) {
    mainHandler.post(runnable);
  }

  public synchronized void close() {
    if (webSocket != null) {
      // Not yet open: drop the connect instead.
      if (!webSocket.close(1000, "close")) {
        webSocket.cancel();
      }
      // Cleared so that a repeated close does nothing.
      webSocket = null;
    }
  }
}
