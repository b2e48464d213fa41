package com.jalverex.camel.support.resume.adapters;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Checkpoint key of one file read by one binding. Its text form "sub://binding/path" is the key
 * under which the offset is stored in the checkpoint queue.
 */
public final class ResumeKey {

    private static final String PREFIX = "sub://";

    private final String bindingName;

    private final String filePath;

    public ResumeKey(String bindingName, String filePath) {
        this.bindingName = bindingName;
        this.filePath = filePath;
    }

    public String getBindingName() {
        return bindingName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Reads a key written by toString; binding names hold no '/', so the path starts after the
     * first one. Returns null for any other text.
     */
    public static @Nullable ResumeKey parse(String key) {
        if (!key.startsWith(PREFIX)) {
            return null;
        }
        String rest = key.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        if (slash <= 0) {
            return null;
        }
        return new ResumeKey(rest.substring(0, slash), rest.substring(slash + 1));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof ResumeKey other && bindingName.equals(other.bindingName) && filePath.equals(other.filePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bindingName, filePath);
    }

    @Override
    public String toString() {
        return PREFIX + bindingName + "/" + filePath;
    }
}
