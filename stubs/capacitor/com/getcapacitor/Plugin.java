/*
 * Stand-in for Capacitor's Plugin (Capacitor's Android library is not built here): the base class
 * that the bridge creates, hands itself to, and passes new intents.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

public class Plugin {
  protected Bridge bridge;

  public Activity getActivity() {
    return bridge.getActivity();
  }

  protected void handleOnNewIntent(Intent intent) {}
}
