package com.jalverex.checkpoint.lvq;

import static org.assertj.core.api.Assertions.assertThat;

import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.resume.Deserializable;
import org.junit.jupiter.api.Test;

class SolaceLvqPubSubTest {

    @Test
    void aRestartedPubSubKeepsTheStoredCheckpointAndAReloadKeepsNewerLocalOffsets() throws Exception {
        // A fresh queue name per run keeps older checkpoints out of the test.
        String lvq = "pubsub-test-" + UUID.randomUUID();
        SolaceLvqPubSub before = new SolaceLvqPubSub(new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), lvq, 60_000, true);
        before.start();
        before.updateCache("sub://input-0//tmp/a.csv", "3");
        // Closing is what puts the '3' on the queue for the next instance to find.
        before.close();

        // started (as the resume strategy does) before the stored cache is read back
        SolaceLvqPubSub after = new SolaceLvqPubSub(new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), lvq, 60_000, true);
        after.start();
        Thread.sleep(300);
        after.refreshCache(null);
        assertThat(after.getCached("sub://input-0//tmp/a.csv")).isEqualTo("3");

        // a consumer poll reloads the queue, which still holds 3, before the next flush
        after.updateCache("sub://input-0//tmp/a.csv", "4");
        Map<Object, Object> replayed = new HashMap<>();
        after.refreshCache(new Deserializable() {
            @Override
            public boolean deserialize(ByteBuffer keyBuffer, ByteBuffer valueBuffer) {
                replayed.put(deserializeKey(keyBuffer), deserializeValue(valueBuffer));
                return true;
            }
        });
        // The local '4' wins over the '3' still on the queue, and the replay hands the
        // deserializer that same value parsed as 4L.
        assertThat(after.getCached("sub://input-0//tmp/a.csv")).isEqualTo("4");
        assertThat(replayed).containsExactly(Map.entry("sub://input-0//tmp/a.csv", 4L));
        after.close();

        // Never started, only refreshed: this reads what the second instance's close left on the
        // queue.
        SolaceLvqPubSub third = new SolaceLvqPubSub(new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), lvq, 60_000, true);
        third.refreshCache(null);
        assertThat(third.getCached("sub://input-0//tmp/a.csv")).isEqualTo("4");
        third.close();
    }
}
