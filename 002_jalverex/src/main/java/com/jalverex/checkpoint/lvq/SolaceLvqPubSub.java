package com.jalverex.checkpoint.lvq;

import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.EndpointProperties;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.camel.RuntimeCamelException;
import org.apache.camel.resume.Deserializable;
import org.apache.camel.resume.Resumable;
import org.apache.camel.support.resume.Resumables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolaceLvqPubSub {
    private static final Logger LOG = LoggerFactory.getLogger(SolaceLvqPubSub.class);

    private final JCSMPSession jcsmpSession;
    private final String lvqName;
    /**
     * Milliseconds between timer flushes; zero or less turns off the timer and makes every
     * updateCache publish at once.
     */
    private final long cacheFlushFrequency;
    private final boolean autoProvisionLvq;
    private final Queue lvqQueue;
    /**
     * Shared between the caller threads that update or read it and the timer thread that snapshots
     * it, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    private XMLMessageProducer producer;
    private volatile Browser browser;
    private ScheduledExecutorService executorService;
    /**
     * Starts false: only an update marks the cache dirty, so a start before the stored cache is
     * read back does not replace the stored offsets.
     */
    private final AtomicBoolean flush = new AtomicBoolean(false);
    /**
     * Makes a repeated start return early, without provisioning again or scheduling a second flush
     * task.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    public SolaceLvqPubSub(JCSMPSession jcsmpSession, String lvqName,
                           long cacheFlushFrequency, boolean autoProvisionLvq) {

        Objects.requireNonNull(lvqName, "LVQ name must be provided");
        this.lvqName = lvqName;
        this.cacheFlushFrequency = cacheFlushFrequency;
        this.autoProvisionLvq = autoProvisionLvq;
        // A null name already failed with a NullPointerException above, so the queue handle is
        // only built from a real name.
        lvqQueue = JCSMPFactory.onlyInstance().createQueue(this.lvqName);

        if (jcsmpSession != null) {
            this.jcsmpSession = jcsmpSession;
        } else {
            // The check comes after the queue handle is created, so a missing session still fails
            // construction before any connection work.
            throw new IllegalArgumentException("JCSMPSession or JCSMPProperties must be provided");
        }


    }

    public void start() {
        try {
            if (started.get()) {
                return;
            }

            // Any failure from here on is wrapped below and leaves started false, so a later start
            // call tries all the steps again.
            if (autoProvisionLvq) {
                EndpointProperties queueProperties = new EndpointProperties();
                queueProperties.setQuota(0);
                queueProperties.setAccessType(0);

                jcsmpSession.provision(lvqQueue, queueProperties, 1L);
            }

            // flush sends through this producer, so it has to exist before the timer is scheduled
            // below.
            producer = getMessageProducer();
            browser = null;

            // The executor is created once and kept across calls, so only close shuts it down.
            if (executorService == null) {
                executorService = Executors.newScheduledThreadPool(1);
            }
            // Periodically flush the cache to the LVQ
            if (cacheFlushFrequency > 0) {
                // An initial delay of zero publishes a dirty cache at once; a frequency of zero or less
                // disables the timer and makes updateCache flush synchronously instead.
                executorService.scheduleWithFixedDelay(this::flush, 0, cacheFlushFrequency, TimeUnit.MILLISECONDS);
            }

            started.set(true);
            LOG.info("SolaceLVQResumeStrategy started successfully.");
        } catch (Exception e) {
            throw new RuntimeException("Failed to start Solace LVQ connection", e);
        }
    }

    public void stop() {
        // Publishes pending changes but leaves the timer, producer and session running; close is
        // what releases them.
        flush();
        LOG.info("SolaceLVQResumeStrategy stopped.");
    }

    public void close() {
        // The last flush runs before the producer is closed, because a flush with a closed
        // producer cannot send.
        flush();
        // Stop the periodic flush task
        if (executorService != null) {
            executorService.shutdown();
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
        return jcsmpSession.getMessageProducer(new JCSMPStreamingPublishEventHandler() {

            @Override
            public void responseReceived(String messageID) {
                LOG.trace("Message sent successfully with ID: {}", messageID);
            }

            @Override
            public void handleError(String messageID, JCSMPException cause, long timestamp) {
                LOG.error("Error sending message with ID: {}", messageID, cause);
            }
        });
    }

    private Browser getQueueBrowser() throws JCSMPException {

        final BrowserProperties browserProperties = new BrowserProperties();
        browserProperties.setEndpoint(lvqQueue);
        // Only the first message is read, so the browser asks for one message at a time.
        browserProperties.setTransportWindowSize(1);

        LOG.debug("Browsing messages on queue: {}", lvqQueue.getName());

        return jcsmpSession.createBrowser(browserProperties);
    }

    /**
     * Opens a fresh browser and waits up to 2000 ms for the first message, returning it only when
     * it is a map message. A timeout or another message type gives null, and the browser is closed
     * in every case.
     */
    private BytesXMLMessage browse() throws JCSMPException {
        if (browser != null) {
            browser.close();
            browser = null;
        }

        try {
            browser = getQueueBrowser();

            BytesXMLMessage message = browser.getNext(2000);
            if (message instanceof MapMessage mapMessage) {
                return (BytesXMLMessage) mapMessage;
            } else if (message != null) {
                LOG.error("Received unexpected message type: {}", message.getClass().getName());
            }
        } finally {
            if (browser != null) {
                browser.close();
            }
        }
        return null;
    }

    public void updateCache(String key, String value) {
        // An existing value for the key is replaced, and the dirty flag makes the next flush send
        // the whole map.
        cache.put(key, value);
        flush.set(true);
        if (cacheFlushFrequency <= 0) {
            flush();
        }
    }

    public String getCached(String key) {
        return cache.get(key);
    }
    public boolean containsKey(String key){
        return cache.containsKey(key);
    }

    private void flush() {
        try {
            // Clearing the flag before the snapshot is built means an update that lands during the
            // send sets it again, and the next run publishes it.
            boolean hasToFlush = flush.getAndSet(false);
            if (!hasToFlush) return;
            // An empty map sends nothing, even when the flag was set.
            if (cache.isEmpty()) {
                return;
            }

            final SDTMap sdtMap = JCSMPFactory.onlyInstance().createMap();
            // Each message carries every entry, not only the changed ones, so the newest message
            // alone holds the full state.
            cache.forEach((key, value) -> {
                try {
                    sdtMap.putObject(key, value);
                } catch (SDTException e) {
                    LOG.error("Error updating cache", e);
                    throw new RuntimeException("Error updating cache", e);
                }
            });

            final MapMessage msg = JCSMPFactory.onlyInstance().createMessage(MapMessage.class);
            msg.setMap(sdtMap);
            producer.send(msg, lvqQueue);

        } catch (Exception e) {
            // Errors are logged but not thrown, and the flag stays cleared, so the same content is
            // sent again only after another update.
            LOG.error("Error flushing to Solace LVQ", e);
        }
    }

    public void refreshCache(final Deserializable deserializable) {
        try {
            BytesXMLMessage message = browse();
            // A null result from browse, on timeout or a wrong message type, leaves the cache
            // unchanged without raising an error.
            if (message instanceof MapMessage mapMessage) {

                SDTMap map = mapMessage.getMap();
                // Only keys missing locally are taken from the queue: a local entry is never older
                // than the last value this program published.
                map.keySet().forEach(key -> {
                    try {
                        // Example: local {a=5} and stored {a=3, b=7} give {a=5, b=7}.
                        cache.putIfAbsent(key, map.getString(key));
                    } catch (SDTException e) {
                        throw new RuntimeCamelException(e);
                    }

                });
                if (deserializable != null) {
                    for (String key : map.keySet()){
                        if (key.startsWith("sub://")){

                            // The value comes from the merged local map, so a local entry takes
                            // precedence over the stored one for the same key.
                            final String offsetValue = cache.get(key);
                            // The value must parse as a long; otherwise the NumberFormatException
                            // is wrapped by the catch below.
                            final Resumable resumable = Resumables.of(key, Long.valueOf(offsetValue));
                            deserializable.deserialize(resumable.getOffsetKey().serialize(), resumable.getLastOffset().serialize());

                        }
                    }
                }
            }

        } catch (Exception e) {
            // Browse and parse failures reach the caller, which must not go on from a cache
            // that is empty or partly filled.
            throw new RuntimeCamelException("Error browsing Solace LVQ", e);
        }
    }
}
