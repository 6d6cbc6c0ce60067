/*
 * Adapters between strings, Rx functions and Guava predicates; filterAsPredicate wraps an Rx
 * filter so Guava collection code can call it.
 */
package com.obdaro.mlndata.content.util;

import com.google.common.base.Predicate;

import rx.functions.Func1;

public class RxDataUtils {

    /** "true" or "false" in any case; anything else is malformed. */
    public static final Func1<String, Boolean> STRING_AS_BOOLEAN = value -> {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    };

    /**
     * Throws NumberFormatException for non-numeric text and NullPointerException for null, as
     * Double.valueOf does.
     */
    public static final Func1<String, Double> STRING_AS_DOUBLE = Double::valueOf;

    public static <T> Predicate<T> filterAsPredicate(Func1<? super T, Boolean> filter) {
        return filter::call;
    }
}
