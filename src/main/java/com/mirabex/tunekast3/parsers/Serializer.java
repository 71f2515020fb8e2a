package com.mirabex.tunekast3.parsers;

/**
 * Converts a model to and from its data form (a JSONObject in this app).
 * @param <M> model
 * @param <D> data
 */
public interface Serializer<M, D> {

	D serialize(M model, D preparedData);

	M deserialize(D data, M preparedModel);
}
