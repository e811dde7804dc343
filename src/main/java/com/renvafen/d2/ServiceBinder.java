package com.renvafen.d2;

import android.os.Binder;

/**
 * Hands a local service to the client that binds to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * Callers in the same process get the service object itself, not a copy.
     */
    public T getService() {
        return service;
    }
}
