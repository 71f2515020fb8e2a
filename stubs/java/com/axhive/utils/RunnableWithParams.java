/*
 * Stand-in for com.axhive.utils.RunnableWithParams (axhive utils library, not served by any
 * registry): a Runnable that carries one parameter, set before it is posted (for instance by
 * HandlerWrapper.postWithParam) and read in run() through getParam().
 */
package com.axhive.utils;

public abstract class RunnableWithParams<T> implements Runnable {

	private volatile T param;

	public RunnableWithParams() {
	}

	public RunnableWithParams(T param) {
		this.param = param;
	}

	public T getParam() {
		return param;
	}

	public void setParam(T param) {
		this.param = param;
	}
}
