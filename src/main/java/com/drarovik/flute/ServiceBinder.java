/*
 * Holds its service only weakly, so a client that keeps the binder does not keep the service from
 * being collected.
 */
package com.drarovik.flute;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service returns from onBind; clients reach the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder
{
  final WeakReference<T> serviceReference;

  public ServiceBinder(T service)
  {
    serviceReference = new WeakReference<>(service);
  }
}
