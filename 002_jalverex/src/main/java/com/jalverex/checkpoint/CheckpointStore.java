package com.jalverex.checkpoint;

import java.io.IOException;

/**
 * An interface for a store to persist the last offset value.
 */
public interface CheckpointStore {

    void loadCache();

    String get(String key);

    boolean containsKey(String key);

    void save(String key, String value);

    void start();

    void stop();

    /**
     * Unchecked exceptions from stop() pass through unchanged; only checked ones are wrapped in an
     * IOException.
     */
    default void close() throws IOException {
        try {
            stop();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

}
