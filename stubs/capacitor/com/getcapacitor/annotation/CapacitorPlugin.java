/*
 * Stand-in for Capacitor's @CapacitorPlugin (Capacitor's Android library is not built here): the
 * name under which the bridge exposes a plugin to web code.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  String name();
}
