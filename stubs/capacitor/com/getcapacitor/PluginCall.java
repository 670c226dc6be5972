/*
 * Stand-in for Capacitor's PluginCall (Capacitor's Android library is not built here): one call
 * from web code, with its JSON data, that tells its listener what it resolved or rejected with.
 */
package com.getcapacitor;

public class PluginCall {
  /** Web code's side of the call: either result or error is null. */
  public interface Listener {
    void settled(JSObject result, String error);
  }

  private final JSObject data;
  private final Listener listener;

  public PluginCall(JSObject data, Listener listener) {
    this.data = data;
    this.listener = listener;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public void resolve(JSObject result) {
    listener.settled(result, null);
  }

  public void reject(String message) {
    listener.settled(null, message);
  }
}
