/*
 * Adapts a SolaceLvqPubSub to the CheckpointStore contract, so checkpoint reads, writes and
 * lifecycle calls all go to its in-memory map and its queue. The binding name is stored but not
 * used by any method.
 */
package com.jalverex.checkpoint;

import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;

public class SolaceLvqCheckpointStore implements CheckpointStore{
    private final SolaceLvqPubSub solacePubSub;
    private final String bindingName;

    public SolaceLvqCheckpointStore(SolaceLvqPubSub solacePubSub, String bindingName) {
        this.solacePubSub = solacePubSub;
        this.bindingName = bindingName;
    }


    @Override
    public void loadCache() {
        // Passing null fills the local map from the queue without handing any offsets on to a
        // deserializer.
        solacePubSub.refreshCache(null);
    }

    @Override
    public String get(String key) {
        return solacePubSub.getCached(key);
    }

    @Override
    public boolean containsKey(final String key) {
        return solacePubSub.containsKey(key);
    }

    @Override
    public void save(final String key, final String value) {
        // Depending on the pub/sub's flush frequency, the value is published on the next timer run
        // or at once on this thread.
        solacePubSub.updateCache(key, value);
    }

    @Override
    public void start() {
        solacePubSub.start();
    }

    @Override
    public void stop() {
        solacePubSub.stop();
    }
}
