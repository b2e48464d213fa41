package com.jalverex.connector.core.io.provider;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Which payload data types a producer binding accepts as they are; a payload of any other type is
 * narrowed to the target type (maps and collections as JSON text).
 */
public final class PayloadDataTypePolicy {

    /**
     * Target OBJECT with every type kept, so apply returns any payload as it is.
     */
    private static final PayloadDataTypePolicy KEEP_ALL = new PayloadDataTypePolicy(PayloadDataType.OBJECT, EnumSet.allOf(PayloadDataType.class));

    private final PayloadDataType target;
    /**
     * Always contains target, so a payload already of the target type is never converted.
     */
    private final Set<PayloadDataType> kept;

    private PayloadDataTypePolicy(PayloadDataType target, Set<PayloadDataType> kept) {
        this.target = target;
        this.kept = kept;
    }

    public static Builder narrowAllTo(PayloadDataType target) {
        return new Builder(target);
    }

    public static PayloadDataTypePolicy keepAll() {
        return KEEP_ALL;
    }

    /**
     * Returns the payload unchanged when its type is kept (the target type always is), else
     * narrowed to the target type; maps and collections are written as JSON with the given mapper.
     */
    public Object apply(Object payload, ObjectMapper jsonMapper) {
        // Only byte[] and String count as their own types; maps, numbers and everything else are
        // OBJECT.
        PayloadDataType type = payload instanceof byte[] ? PayloadDataType.BINARY
                : payload instanceof String ? PayloadDataType.STRING : PayloadDataType.OBJECT;
        if (kept.contains(type)) {
            return payload;
        }
        String text;
        // Bytes are read as UTF-8; malformed sequences become replacement characters, as String's
        // constructor does.
        if (payload instanceof byte[] bytes) {
            text = new String(bytes, StandardCharsets.UTF_8);
        } else if (payload instanceof Map || payload instanceof Collection) {
            try {
                text = jsonMapper.writeValueAsString(payload);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Could not write payload as JSON", e);
            }
        } else {
            // Scalars and other objects use their string form; a null payload becomes the text
            // "null".
            text = String.valueOf(payload);
        }
        // Any target other than BINARY yields a String, e.g. the map {a=[1,2]} narrowed to BINARY
        // gives the UTF-8 bytes of {"a":[1,2]}.
        return target == PayloadDataType.BINARY ? text.getBytes(StandardCharsets.UTF_8) : text;
    }

    public static final class Builder {

        private final PayloadDataType target;
        private final Set<PayloadDataType> kept = EnumSet.noneOf(PayloadDataType.class);

        private Builder(PayloadDataType target) {
            this.target = target;
        }

        public Builder keep(PayloadDataType type) {
            kept.add(type);
            return this;
        }

        public PayloadDataTypePolicy build() {
            Set<PayloadDataType> keptAndTarget = EnumSet.copyOf(kept);
            keptAndTarget.add(target);
            return new PayloadDataTypePolicy(target, keptAndTarget);
        }
    }
}
