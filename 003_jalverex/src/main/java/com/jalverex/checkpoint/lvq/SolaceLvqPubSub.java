/*
 * Keeps an in-memory key-value cache and mirrors its "offsets" entry to a Solace queue as a map
 * message, reading it back by browsing that queue. The constructor only records settings. start
 * optionally provisions the queue, opens a producer and a browser and, when cacheFlushFrequency is
 * positive, schedules flush on one background thread. updateCache marks the cache dirty and then
 * either leaves the write to that schedule or, with a frequency of zero or less, flushes at once;
 * refreshCache pulls the browsed message's "offsets" text back into the cache. stop only flushes,
 * while close also releases the thread, producer, browser and session.
 */
package com.jalverex.checkpoint.lvq;

import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.EndpointProperties;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for using Solace LVQ as a key-value store
 */
public class SolaceLvqPubSub {
    private static final Logger LOG = LoggerFactory.getLogger(SolaceLvqPubSub.class);
    private final JCSMPSession jcsmpSession;
    private final long cacheFlushFrequency;
    private final boolean autoProvisionLvq;
    private final Queue lvqQueue;
    /**
     * Read and written by caller threads and the flush thread, hence a concurrent map. Only the
     * "offsets" key is ever published or refreshed.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    /**
     * Dirty flag consumed by flush; it starts true, so the first flush after start publishes
     * whatever "offsets" is already cached.
     */
    private final AtomicBoolean flush = new AtomicBoolean(true);
    /**
     * Set only after start fully succeeds, so a failed start can be retried and a repeated
     * successful start returns at once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private XMLMessageProducer producer;
    private Browser browser;
    private ScheduledExecutorService executorService;

    /**
     * Creates a new SolaceLvqPubSub instance
     *
     * @param jcsmpSession        Session to use; must not be null
     * @param lvqName             Name of the LVQ queue
     * @param cacheFlushFrequency in milliseconds
     * @param autoProvisionLvq    Whether to automatically create the LVQ
     */
    public SolaceLvqPubSub(
            JCSMPSession jcsmpSession,
            String lvqName,
            long cacheFlushFrequency,
            boolean autoProvisionLvq) {
        Objects.requireNonNull(lvqName, "LVQ name must be provided");
        this.cacheFlushFrequency = cacheFlushFrequency;
        this.autoProvisionLvq = autoProvisionLvq;
        this.lvqQueue = JCSMPFactory.onlyInstance().createQueue(lvqName);
        // A null session is rejected with IllegalArgumentException, after the null name check and
        // queue creation.
        if (jcsmpSession != null) {
            this.jcsmpSession = jcsmpSession;
        } else {
            throw new IllegalArgumentException("JCSMPSession or JCSMPProperties must be provided");
        }
    }

    /**
     * Starts the SolaceLVQPubSub instance
     */
    public void start() {
        try {
            if (started.get()) {
                return;
            }
            if (autoProvisionLvq) {
                EndpointProperties queueProperties = new EndpointProperties();
                queueProperties.setQuota(0);
                queueProperties.setAccessType(0);
                jcsmpSession.provision(lvqQueue, queueProperties, 1L);
            }
            producer = getMessageProducer();
            browser = getQueueBrowser();
            // The executor is created once and reused if start runs again after a failure.
            if (executorService == null) {
                executorService = Executors.newScheduledThreadPool(1);

            }
            if (cacheFlushFrequency > 0) {
                // An initial delay of 0 runs the first flush at once; with a fixed delay on a
                // single thread, runs never overlap.
                executorService.scheduleWithFixedDelay(this::flush, 0, cacheFlushFrequency, TimeUnit.MILLISECONDS);
            }
            started.set(true);
        } catch (Exception e) {
            // Any failure, provisioning included, surfaces as an unchecked exception and leaves
            // started false.
            throw new SolaceLvqStartupException("Failed to start Solace LVQ connection", e);
        }
    }

    /**
     * Flushes pending changes but leaves the timer, producer, browser and session open; close
     * releases them.
     */
    public void stop() {
        this.flush();
    }

    public void close() {
        this.flush();
        if (executorService != null) {
            this.executorService.shutdown();
        }
        if (producer != null) {
            producer.close();
        }
        if (browser != null) {
            browser.close();
        }
        if (jcsmpSession != null) {
            jcsmpSession.closeSession();
        }
    }

    private XMLMessageProducer getMessageProducer() throws JCSMPException {
        return jcsmpSession.getMessageProducer(new JCSMPStreamingPublishCorrelatingEventHandler() {
            @Override
            public void responseReceivedEx(Object key) {
                LOG.trace("Message sent successfully with ID: {}", key);
            }

            @Override
            public void handleErrorEx(Object key, JCSMPException e, long timestamp) {
                LOG.warn("Message delivery failed. ID: {}, timestamp: {}, error: {}", key, timestamp, e.getMessage());
            }
        });
    }

    private Browser getQueueBrowser() throws JCSMPException {
        BrowserProperties browserProperties = new BrowserProperties();
        browserProperties.setEndpoint(lvqQueue);
        browserProperties.setTransportWindowSize(1);
        LOG.debug("Browsing messages on queue: {}", lvqQueue.getName());
        return jcsmpSession.createBrowser(browserProperties);
    }

    private BytesXMLMessage browse() throws JCSMPException {
        // Waits up to 2000 ms and returns null when no message arrives, which refreshCache treats
        // as nothing to load.
        return browser.getNext(2000);
    }

    /**
     * Updates the value for the specified key in the cache and triggers a flush
     *
     * @param key   Key to set
     * @param value Value to assign to key
     */
    public void updateCache(String key, String value) {
        cache.put(key, value);
        flush.set(true);
        // With no schedule running, the write is published on the caller's thread before
        // updateCache returns.
        if (cacheFlushFrequency <= 0) {
            flush();
        }
    }

    /**
     * Returns the cache value of the key
     *
     * @param key Key to lookup
     * @return Value
     */
    public String getCached(String key) {
        return cache.get(key);
    }

    private void flush() {
        try {
            // getAndSet clears the flag before sending, so a failed send is only logged and the
            // content goes out again only after the next updateCache.
            boolean hasToFlush = flush.getAndSet(false);
            if (!hasToFlush) {
                return;
            }
            // Only the "offsets" entry is published, as a single-entry map message; other cache
            // keys stay local, and an absent or empty entry is not sent.
            final String json = cache.get("offsets");
            if (json == null || json.isEmpty()) {
                return;
            }
            MapMessage msg = JCSMPFactory.onlyInstance().createMessage(MapMessage.class);
            SDTMap sdtMap = JCSMPFactory.onlyInstance().createMap();
            sdtMap.putString("offsets", json);
            msg.setMap(sdtMap);
            producer.send(msg, lvqQueue);
        } catch (Exception e) {
            LOG.error("Error flushing to Solace LVQ", e);
        }
    }

    /**
     * Browses the last value from the LVQ
     */
    public void refreshCache() {
        try {
            BytesXMLMessage message = browse();
            if (message == null) {
                return;
            }
            // Only a map message carrying a non-null "offsets" string replaces the cached value;
            // any other message or a timeout leaves the cache unchanged.
            if (message instanceof MapMessage mapMessage) {
                SDTMap map = mapMessage.getMap();
                if (map != null && map.containsKey("offsets")) {
                    String text = map.getString("offsets");
                    if (text != null) {
                        cache.put("offsets", text);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so start and set go on with whatever the cache
            // already holds.
            LOG.error(" Error browsing Solace LVQ", e);
        }
    }

    /**
     * Unchecked wrapper, so start can report checked JCSMP failures without declaring them.
     */
    private static class SolaceLvqStartupException extends RuntimeException {
        public SolaceLvqStartupException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
