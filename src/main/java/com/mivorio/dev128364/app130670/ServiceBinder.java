package com.mivorio.dev128364.app130670;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The Binder a local service returns from onBind: clients take the service from serviceRef. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
