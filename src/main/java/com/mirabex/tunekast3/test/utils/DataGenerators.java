package com.mirabex.tunekast3.test.utils;

/**
 * Holder of the data generators that testers can be configured with.
 */
public class DataGenerators {

	public interface DataGenerator {
	}
}
