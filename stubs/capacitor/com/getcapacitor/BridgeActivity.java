/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor's Android library is not built here): it
 * starts the bridge with the plugins registered before onCreate and hands it new intents.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, pluginClasses);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    bridge.onNewIntent(intent);
  }
}
