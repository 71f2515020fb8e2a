package com.mirabex.tunekast3.utils;

/**
 * An owner of posted work. HandlerWrapper drops the posts of an entity that reports closed.
 */
public interface ClosableEntity {

	boolean isClosed();
}
