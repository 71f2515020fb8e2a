package com.mirabex.tunekast3.polling;

/**
 * A ModelAdapter that also keeps the last stream metadata (the song title) it was loaded for.
 */
public interface MetadataDrivenModelAdapter<T> extends ModelAdapter<T> {

	void setMetadata(String metadata);

	boolean hasMetadata();

	void setHasMetadata(boolean hasMetadata);

	String getMetadata();
}
