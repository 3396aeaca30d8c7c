/*
 * Builds MapLibre filter expressions: in() turns a property name and an array of values into an
 * any() of equality tests, which matches a feature whose property equals one of the values.
 */
package com.fenterio.vmms.android.internal.util;

import org.maplibre.android.style.expressions.Expression;

import static org.maplibre.android.style.expressions.Expression.any;
import static org.maplibre.android.style.expressions.Expression.eq;
import static org.maplibre.android.style.expressions.Expression.get;

public class MapboxUtil {
    public static Expression in(String needle, String[] haystack) {
        Expression[] filters = new Expression[haystack.length];
        for (int i = 0; i < filters.length; ++i) {
            filters[i] = eq(get(needle), haystack[i]);
        }
        return any(filters);
    }
}
