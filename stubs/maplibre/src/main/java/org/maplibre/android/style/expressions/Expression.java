// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.expressions;

import com.google.gson.Gson;

/**
 * A style expression: an operator and its arguments. toArray gives its JSON array form, e.g.
 * ["==", ["get", "class"], "room"], and toString that array as JSON text.
 */
public class Expression {
    /**
     * No equals or hashCode here, unlike MapLibre's Expression, which compares operator and
     * arguments, so here two identical-looking expressions are equal only when they are the same
     * object.
     */
    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", input);
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return eq(compareOne, literal(compareTwo));
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression literal(String value) {
        return new Literal(value);
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        Expression[] arguments = new Expression[2 + 2 * stops.length];
        arguments[0] = interpolation;
        arguments[1] = number;
        for (int i = 0; i < stops.length; i++) {
            arguments[2 + 2 * i] = new Literal(stops[i].input);
            arguments[3 + 2 * i] = new Literal(stops[i].output);
        }
        return new Expression("interpolate", arguments);
    }

    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            array[i + 1] = arguments[i].toValue();
        }
        return array;
    }

    /** The form this expression takes as another one's argument. */
    Object toValue() {
        return toArray();
    }

    @Override
    public String toString() {
        return new Gson().toJson(toArray());
    }

    private static final class Literal extends Expression {
        private final Object value;

        Literal(Object value) {
            super("literal");
            this.value = value;
        }

        @Override
        public Object[] toArray() {
            return new Object[] {"literal", toValue()};
        }

        @Override
        Object toValue() {
            return value instanceof Expression ? ((Expression) value).toValue() : value;
        }
    }

    public static class Interpolator extends Expression {
        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
