/*
 * Stand-in for Capacitor's JSObject (Capacitor's Android library is not built here): a JSON object
 * whose put(String, String) throws no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject put(String key, String value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
