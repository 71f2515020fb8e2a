package com.mirabex.tunekast3.parsers;

/**
 * Builds a model from the text the server (or the storage) gives.
 * @param <M> model
 */
public interface Parser<M> {

	M parse(String data);
}
