/*
 * A Binder that holds a service object, so a client in the same process can take it with
 * getService and call it directly.
 */
package com.pridarex.justinbieber.song;

import android.os.Binder;

/**
 * Hands a service running in this process to whoever binds to it.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
