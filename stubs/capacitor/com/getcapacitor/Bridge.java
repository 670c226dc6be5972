/*
 * Stand-in for Capacitor's Bridge (Capacitor's Android library is not built here): it creates one
 * instance of each registered plugin, hands new intents to them, lets web code call a
 * @PluginMethod of a plugin by its @CapacitorPlugin name, and keeps saved calls until released.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Bridge {
  private final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Set<PluginCall> savedCalls = ConcurrentHashMap.newKeySet();

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("could not create " + pluginClass.getName(), e);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  /** What web code does to call pluginName.methodName(data). */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginName);
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("no method " + pluginName + "." + methodName, e);
    }
  }

  public void saveCall(PluginCall call) {
    savedCalls.add(call);
  }

  public void releaseCall(PluginCall call) {
    savedCalls.remove(call);
  }

  void onNewIntent(Intent intent) {
    for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
  }
}
