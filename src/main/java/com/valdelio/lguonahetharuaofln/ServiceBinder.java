package com.valdelio.lguonahetharuaofln;

import android.os.Binder;

/**
 * The binder a bound service returns; a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
