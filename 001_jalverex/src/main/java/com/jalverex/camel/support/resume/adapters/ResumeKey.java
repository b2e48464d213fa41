package com.jalverex.camel.support.resume.adapters;

import org.jspecify.annotations.Nullable;

/**
 * Checkpoint key of one file read by one binding. Its text form "sub://binding/path" is the key
 * under which the offset is stored in the checkpoint queue.
 */
public record ResumeKey(String bindingName, String filePath) {

    private static final String PREFIX = "sub://";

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
    public String toString() {
        return PREFIX + bindingName + "/" + filePath;
    }
}
