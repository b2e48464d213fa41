package com.jalverex.checkpoint.lvq;

import static org.assertj.core.api.Assertions.assertThat;

import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SolaceLvqPubSubTest {

    @Test
    void aRestartedPubSubKeepsTheStoredCheckpointUntilItHasNewOffsets() throws Exception {
        String lvq = "pubsub-test-" + UUID.randomUUID();
        SolaceLvqPubSub before = new SolaceLvqPubSub(new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), lvq, 50, true);
        before.start();
        before.updateCache("sub://input-0//tmp/a.csv", "3");
        before.close();

        // started (as the resume strategy does) before the stored cache is read back
        SolaceLvqPubSub after = new SolaceLvqPubSub(new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), lvq, 50, true);
        after.start();
        Thread.sleep(300);
        after.refreshCache(null);
        assertThat(after.getCached("sub://input-0//tmp/a.csv")).isEqualTo("3");

        after.updateCache("sub://input-0//tmp/a.csv", "4");
        after.close();
        SolaceLvqPubSub third = new SolaceLvqPubSub(new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), lvq, 50, true);
        third.refreshCache(null);
        assertThat(third.getCached("sub://input-0//tmp/a.csv")).isEqualTo("4");
        third.close();
    }
}
