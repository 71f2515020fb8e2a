package com.mirabex.tunekast3.polling;

/**
 * Shows a new model; runs the callback when done.
 */
public interface UIAdapter<T> {

	void updateUI(T data, Runnable callback);
}
