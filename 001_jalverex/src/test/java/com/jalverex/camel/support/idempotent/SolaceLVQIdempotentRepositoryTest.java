/*
 * Checks the queue-backed idempotent repository against a live session: an added key is found, a
 * second add of the same key returns false, and removing it succeeds.
 */
package com.jalverex.camel.support.idempotent;

import static org.assertj.core.api.Assertions.assertThat;

import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SolaceLVQIdempotentRepositoryTest {

    @Test
    void aKeyAddedTwiceIsADuplicateAndIsFoundAsAdded() throws Exception {
        // A random queue name keeps each run's keys apart from earlier runs.
        SolaceLVQIdempotentRepository repository = new SolaceLVQIdempotentRepository(
                new SpringJCSMPFactory(new JCSMPProperties(), null).createSession(), "idempotent-test-" + UUID.randomUUID(), 60);
        try {
            assertThat(repository.add("order-1~~file.csv")).isTrue();
            assertThat(repository.contains("order-1~~file.csv")).isTrue();
            assertThat(repository.add("order-1~~file.csv")).isFalse();
            assertThat(repository.remove("order-1~~file.csv")).isTrue();
            // Only the part before '~~' is asked for here, and it is not reported as added.
            assertThat(repository.contains("order-1")).isFalse();
        } finally {
            repository.stop();
        }
    }
}
