/*
 * Stand-in for Capacitor's @PluginMethod (Capacitor's Android library is not built here): marks
 * the plugin methods that web code may call by name.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
