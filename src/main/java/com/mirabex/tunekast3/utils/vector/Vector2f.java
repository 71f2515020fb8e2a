package com.mirabex.tunekast3.utils.vector;

/**
 * A pair of floats: a size or a point.
 */
public class Vector2f {

	public float x;
	public float y;

	public Vector2f() {
	}
}
