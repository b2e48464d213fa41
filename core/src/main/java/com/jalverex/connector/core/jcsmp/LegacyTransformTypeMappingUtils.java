package com.jalverex.connector.core.jcsmp;

/**
 * Maps payloads to the types the legacy broker path carries.
 */
public final class LegacyTransformTypeMappingUtils {

    private LegacyTransformTypeMappingUtils() {
    }

    /**
     * Strings, byte arrays, maps and collections pass unchanged (the producer binding's content
     * type conversion writes maps and collections); scalars become their string form.
     */
    public static Object mapToSolace(Object payload) {
        // Only these boxed scalars are converted, e.g. 42 becomes "42" and true becomes "true"; a
        // null payload comes back as null.
        if (payload instanceof Number || payload instanceof Boolean || payload instanceof Character) {
            return String.valueOf(payload);
        }
        return payload;
    }
}
