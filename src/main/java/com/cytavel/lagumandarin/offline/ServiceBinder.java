/*
 * Holds only a WeakReference, created once in the constructor from the service passed in; T is the
 * service's own type, so clients need no cast.
 */
package com.cytavel.lagumandarin.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to itself, so a client that outlives
 * the service does not keep it alive; get() may then yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
