package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Result of a data request: the parsed model, an error, or a timeout.
 */
public interface DataCallback<T> {

    void onReady(T data);

    void onError(Exception e);

    void onTimeout(SocketTimeoutException e);
}
