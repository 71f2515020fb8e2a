package com.mirabex.tunekast3.utils.calculations;

/**
 * The sizes a calculation keeps; the ordinal is the key of a cached value.
 */
public enum CalculationTypes {
	Width,
	Height,
	TopMargin,
	BottomMargin,
	LeftMargin,
	RightMargin
}
