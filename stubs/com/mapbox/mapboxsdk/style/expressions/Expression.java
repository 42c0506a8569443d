/*
 * Stand-in for the Mapbox map SDK's Expression (the SDK draws with a native renderer that does not
 * run on the JVM): the builders the app calls, and evaluate(), which works an expression out for a
 * feature so that layer filters can be applied. Numbers compare as doubles; comparing values of
 * different types gives false, as an evaluation error does in the real SDK.
 */
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Objects;

/**
 * Neither toString() nor equals() is overridden here, so an expression prints and compares as a
 * plain Object; the real Expression prints itself as its JSON array form and compares by content.
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression eq(Expression compareOne, Object compareTwo) {
        return new Expression("==", compareOne, wrap(compareTwo));
    }

    public static Expression gt(Expression compareOne, Object compareTwo) {
        return new Expression(">", compareOne, wrap(compareTwo));
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression sum(Expression... numbers) {
        return new Expression("+", (Object[]) numbers);
    }

    /** The value gathered so far in a cluster property; no clusters are built here, so none. */
    public static Expression accumulated() {
        return new Expression("accumulated");
    }

    /** Condition, output pairs, then the fallback output. */
    public static Expression switchCase(Expression... input) {
        return new Expression("case", (Object[]) input);
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        Object[] arguments = new Object[stops.length * 2 + 2];
        arguments[0] = input;
        for (int i = 0; i < stops.length; i++) {
            arguments[i * 2 + 1] = stops[i].in;
            arguments[i * 2 + 2] = stops[i].out;
        }
        arguments[arguments.length - 1] = defaultOutput;
        return new Expression("match", arguments);
    }

    public static Stop stop(Object in, Object out) {
        return new Stop(wrap(in), wrap(out));
    }

    private static Expression wrap(Object value) {
        return value instanceof Expression ? (Expression) value : literal(value);
    }

    /** The value for the feature: a Double, String, Boolean, other literal, or null. */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "literal":
                return arguments[0] instanceof Number ? (Object) ((Number) arguments[0]).doubleValue() : arguments[0];
            case "get":
                return value(feature.getProperty((String) arguments[0]));
            case "has":
                return feature.hasProperty((String) arguments[0]);
            case "==":
                return Objects.equals(argument(0, feature), argument(1, feature));
            case ">":
                return compare(argument(0, feature), argument(1, feature)) > 0;
            case "all":
                for (int i = 0; i < arguments.length; i++) {
                    if (!Boolean.TRUE.equals(argument(i, feature))) {
                        return false;
                    }
                }
                return true;
            case "!":
                return !Boolean.TRUE.equals(argument(0, feature));
            case "to-number":
                return number(argument(0, feature));
            case "to-string":
                Object value = argument(0, feature);
                if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                    return String.valueOf(((Double) value).longValue());
                }
                return value == null ? "" : String.valueOf(value);
            case "+":
                double total = 0;
                for (int i = 0; i < arguments.length; i++) {
                    Object term = argument(i, feature);
                    if (!(term instanceof Double)) {
                        return null;
                    }
                    total += (Double) term;
                }
                return total;
            case "case":
                for (int i = 0; i + 1 < arguments.length; i += 2) {
                    if (Boolean.TRUE.equals(argument(i, feature))) {
                        return argument(i + 1, feature);
                    }
                }
                return argument(arguments.length - 1, feature);
            case "match":
                Object input = argument(0, feature);
                for (int i = 1; i + 1 < arguments.length; i += 2) {
                    if (Objects.equals(input, argument(i, feature))) {
                        return argument(i + 1, feature);
                    }
                }
                return argument(arguments.length - 1, feature);
            default:
                return null;
        }
    }

    private Object argument(int index, Feature feature) {
        return ((Expression) arguments[index]).evaluate(feature);
    }

    private static Object value(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return element == null || element.isJsonNull() ? null : element;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }

    private static Double number(Object value) {
        if (value == null) {
            return 0.0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1.0 : 0.0;
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return value instanceof Double ? (Double) value : null;
    }

    /** Orders two numbers or two strings; anything else counts as not greater. */
    @SuppressWarnings("unchecked")
    private static int compare(Object one, Object two) {
        if (one instanceof Double && two instanceof Double || one instanceof String && two instanceof String) {
            return ((Comparable<Object>) one).compareTo(two);
        }
        return 0;
    }

    public static class Stop {
        private final Expression in;
        private final Expression out;

        private Stop(Expression in, Expression out) {
            this.in = in;
            this.out = out;
        }
    }
}
