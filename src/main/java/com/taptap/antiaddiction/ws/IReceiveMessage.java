/*
 * Receives web socket events; WebSocketManager calls each method on the main thread.
 */
package com.taptap.antiaddiction.ws;

public interface IReceiveMessage {
  void onConnectSuccess();

  void onConnectFailed();

  void onClose();

  void onMessage(String message);
}
