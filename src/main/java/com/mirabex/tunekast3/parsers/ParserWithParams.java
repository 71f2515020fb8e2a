package com.mirabex.tunekast3.parsers;

/**
 * A parser that also takes an extra argument that changes how the text is read.
 * @param <M> model
 */
public interface ParserWithParams<M> extends Parser<M> {

	M parseWithParams(String data, Object params);
}
