package com.mirabex.tunekast3.controllers;

/**
 * Receives loaded data.
 */
public interface OnDataReady<T> {

    void onReady(T data);
}
