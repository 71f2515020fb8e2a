package com.mirabex.tunekast3.utils;

/**
 * Two values kept together, such as a POST parameter name and its value.
 */
public class Pair<L, R> {

    private final L leftValue;
    private final R rightValue;

    public Pair(L leftValue, R rightValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public L getLeftValue() {
        return leftValue;
    }

    public R getRightValue() {
        return rightValue;
    }
}
