package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

/**
 * Says where and how often PollingController loads a model, and how a loaded model is judged and
 * completed. caseOfLoading is one of the PollingController.LOAD_* values.
 */
public interface ModelAdapter<T> {

	/**
	 * Milliseconds between two loads; 0 or less loads only on start.
	 */
	int getPollingTime(T data);

	String getPollingUrl(T data);

	void load(String url, int caseOfLoading, DataCallback<T> callback);

	boolean isUpdated(T oldModel, T newModel);

	/**
	 * Loads what the new model needs besides itself, then runs the callback.
	 */
	void loadAdditionalContent(T model, int caseOfLoading, Runnable callback);
}
