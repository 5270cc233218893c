/*
 * Holds six fixed int values as public constants, with no methods or state.
 */
package com.vungle.ads.internal.model.generated.constants;

public final class ConfigConstants {
    /**
     * These static final literals are compile-time constants, so classes that use them must be
     * recompiled after any change.
     */
    public static final int VALUE_1 = -980404810;
    public static final int VALUE_2 = 1828927629;
    public static final int VALUE_3 = -1209670330;
    public static final int VALUE_4 = 1212818466;
    public static final int VALUE_5 = 781031971;
    public static final int VALUE_6 = -1482004526;
}
