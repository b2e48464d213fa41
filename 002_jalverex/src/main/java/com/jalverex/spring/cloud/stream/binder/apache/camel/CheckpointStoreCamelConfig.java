/*
 * Wires the checkpoint beans: a connected broker session and a resume-strategy configuration built
 * from CheckpointProperties, a SolaceLvqPubSub built from that configuration, and a shutdown
 * handler that closes it. The configuration bean comes first, because the pub/sub takes its
 * session, queue name, flush interval and provisioning flag from it. The configuration also gets a
 * Caffeine-backed resume cache that holds up to 5000 entries.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.camel.support.resume.SolaceResumeStrategyConfigurationBuilder;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.boot.autoconfigure.SolaceJavaAutoConfiguration;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.camel.resume.cache.ResumeCache;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

@Configuration
@EnableConfigurationProperties({CheckpointProperties.class})
public class CheckpointStoreCamelConfig {
    @Bean
    public SolaceLvqResumeStrategyConfiguration solaceResumeStrategyConfiguration(
            CheckpointProperties checkpointProperties,
        @Nullable SpringJCSMPFactory jcsmpFactory) throws JCSMPException {


        JCSMPSession jcsmpSession = null;
        // A factory supplied by the context takes precedence; otherwise the session is built from
        // the checkpoint's own solace settings. Either way the session connects here, so a
        // connection failure surfaces as a JCSMPException while the bean is created.
        if (jcsmpFactory != null) {
            jcsmpSession = jcsmpFactory.createSession();
            jcsmpSession.connect();

        } else {
            SolaceJavaAutoConfiguration solaceJavaAutoConfiguration = new SolaceJavaAutoConfiguration(checkpointProperties.getSolace());
            final JCSMPProperties jcsmpProperties = solaceJavaAutoConfiguration.getJCSMPProperties();
            SpringJCSMPFactory springJCSMPFactory = new SpringJCSMPFactory(jcsmpProperties, null);
            jcsmpSession = springJCSMPFactory.createSession();
            jcsmpSession.connect();
        }
        return SolaceResumeStrategyConfigurationBuilder.builder()
                        .withSolaceSession(jcsmpSession)
                        .withQueue(checkpointProperties.getLvqName())
                        .withAutoProvisionLvq(checkpointProperties.isAutoProvisionLvq())
                        .withCacheFlushFrequency(checkpointProperties.getCacheFlushFrequency())
                        .withResumeCache(new SynchronousCaffeineResumeCache<>(5000))
                        .build();
    }

    @Bean
    public SolaceLvqPubSub solaceLvqPubSub(
        SolaceLvqResumeStrategyConfiguration solaceResumeStrategyConfiguration
) {
        // The pub/sub shares the configuration's session, so closing the pub/sub also closes the
        // session that the configuration holds.
        return new SolaceLvqPubSub(
            solaceResumeStrategyConfiguration.getSolaceSession(),
            solaceResumeStrategyConfiguration.getLvqName(),
            solaceResumeStrategyConfiguration.getCacheFlushFrequency(),
            solaceResumeStrategyConfiguration.isAutoProvisionLvq()
        );
    }

    @Bean
    public DisposableBean shutdownHandler(SolaceLvqPubSub solaceLvqPubSub) {
        // Spring calls destroy on this bean at context shutdown, which is where the pub/sub gets
        // closed.
        return new ApplicationShutdownHandler(solaceLvqPubSub);
    }

    // Resume cache backed by Caffeine, running maintenance on the calling thread
    static class SynchronousCaffeineResumeCache<K> implements ResumeCache<K> {

        private final Cache<K, Object> cache;
        /**
         * The bound is kept so that isFull and capacity can report it.
         */
        private final long maxSize;

        public SynchronousCaffeineResumeCache(int maxSize) {
            this.maxSize = maxSize;
            this.cache = Caffeine.newBuilder()
                                 .maximumSize(maxSize)
                                 .executor(Runnable::run)
                                 .build();
        }

        @Override
        public Object computeIfAbsent(K key, Function<? super K, ? super Object> mapping) {
            // The mapping runs only when the key is absent; a null result stores nothing and
            // returns null.
            return cache.get(key, k -> mapping.apply(k));
        }

        @Override
        public Object computeIfPresent(K key, BiFunction<? super K, ? super Object, ? super Object> remapping) {
            // Reads and writes in two steps. A non-null result replaces the value, a null one
            // removes the entry, and an absent key gives null without calling remapping. Example:
            // key k holding 4 with remapping giving null leaves k absent.
            Object existing = cache.getIfPresent(key);
            if (existing != null) {
                Object newValue = remapping.apply(key, existing);
                if (newValue != null) {
                    cache.put(key, newValue);
                    return newValue;
                } else {
                    cache.invalidate(key);
                    return null;
                }
            }
            return null;
        }

        @Override
        public boolean contains(K key, Object value) {
            Object cached = cache.getIfPresent(key);
            // An absent entry never matches, even when the value passed in is null.
            return cached != null && cached.equals(value);
        }

        @Override
        public void add(K key, Object value) {
            this.cache.put(key, value);
        }

        @Override
        public boolean isFull() {
            // The size is an estimate, so the result can differ from the exact count around an
            // eviction.
            return cache.estimatedSize() >= maxSize;
        }

        @Override
        public long capacity() {
            return maxSize;
        }

        @Override
        public <T> T get(K key, Class<T> clazz) {
            Object value = cache.getIfPresent(key);
            // An absent key or a value of another type gives null instead of a ClassCastException.
            if (value != null && clazz.isInstance(value)) {
                return (T) value;
            }
            return null;
        }

        @Override
        public Object get(K key) {
            return cache.getIfPresent(key);
        }

        @Override
        public void forEach(BiFunction<? super K, ? super Object, Boolean> action) {
            // Every entry is visited; the Boolean the action returns does not stop the loop.
            cache.asMap().entrySet().forEach(entry -> action.apply(entry.getKey(), entry.getValue()));
        }
    }
}
