package com.miletia.rattlesnakesounds;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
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
