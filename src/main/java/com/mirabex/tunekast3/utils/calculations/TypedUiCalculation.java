/*
 * Caches UI values in one SparseArray keyed by calculation type ordinal, and computes through the
 * inherited calculate only on a miss. putRaw and getRaw use the same map.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.util.SparseArray;

public class TypedUiCalculation extends UiCalculation {
    protected SparseArray<Float> typedCaculations = new SparseArray<Float>();

    public TypedUiCalculation(int resourceId) {
        super(resourceId);
    }

    public SparseArray<Float> getTypedCaculations() {
        return typedCaculations;
    }

    @Override
    public int get(CalculationTypes type, UiCalculations grid) {
        Float result = typedCaculations.get(type.ordinal());
        // intValue truncates toward zero, so a stored 12.9 returns 12.
        if (result != null)
            return result.intValue();
        return calculate(type, grid);
    }

    @Override
    public int getCached(CalculationTypes type) {
        Float result = typedCaculations.get(type.ordinal());
        if (result != null)
            return result.intValue();
        // -1 marks a missing value, so a stored value that truncates to -1 looks the same as none.
        return -1;
    }

    @Override
    protected void put(CalculationTypes type, float value) {
        typedCaculations.put(type.ordinal(), value);
    }

    /**
     * Direct methods for user-defined calculator. Provided access to global result storage.
     * Value might be accessable between every custom calculators.
     */
    public void putRaw(int key, float value) {
        // Raw keys share the ordinal key space, so a key equal to a type's ordinal replaces that
        // type's cached value.
        typedCaculations.put(key, value);
    }

    /**
     * @see #putRaw(int, float)
     */
    public Float getRaw(int key) {
        return typedCaculations.get(key);
    }
}
