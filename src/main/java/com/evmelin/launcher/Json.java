/*
 * Wraps one shared Gson that reads JSON into plain maps, lists, strings, numbers and booleans and
 * writes such values back as indented text.
 */
package com.evmelin.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

/** JSON for the store and the update feed: plain Maps, Lists, Strings, Numbers and Booleans. */
public final class Json {
    private Json() {
    }

    /**
     * Whole numbers read back as Long, so times keep every digit; others as Double.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setStrictness(Strictness.STRICT)
            .setPrettyPrinting()
            .create();

    /** Malformed text throws a RuntimeException (Gson's JsonParseException). */
    public static Object parse(String text) {
        // Gson returns null for empty text; strict mode rejects lenient syntax such as comments,
        // single quotes and unquoted names.
        return GSON.fromJson(text, Object.class);
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }
}
