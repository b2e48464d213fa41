package com.jalverex.camel.support.idempotent;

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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.camel.spi.IdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps idempotent keys in an in-memory map and periodically publishes the whole map as one
 * message to a queue provisioned by the constructor.
 */
public class SolaceLVQIdempotentRepository implements IdempotentRepository {

  private static final Logger LOG = LoggerFactory.getLogger(SolaceLVQIdempotentRepository.class);

  private final JCSMPSession session;
  private final Queue lvqQueue;
  private final XMLMessageProducer producer;
  /**
   * Dirty flag: set by add, remove and clear, cleared by the flush task, so an unchanged map is not
   * republished.
   */
  private final AtomicBoolean flush = new AtomicBoolean(false);
  private final ScheduledExecutorService scheduler;
  private final SDTMap cache;

  public SolaceLVQIdempotentRepository(
    JCSMPSession session,
    String queueName,
    long flushIntervalSeconds
  ) throws JCSMPException {
    this.session = session;
    this.cache = JCSMPFactory.onlyInstance().createMap();
    this.lvqQueue = JCSMPFactory.onlyInstance().createQueue(queueName);

    // Define LVQ queue
    EndpointProperties queueProperties = new EndpointProperties();
    // Quota and access type are set from fixed values here; the queue is provisioned with flag 1L
    // on every construction.
    queueProperties.setQuota(0);
    queueProperties.setAccessType(0);
    this.session.provision(lvqQueue, queueProperties, 1L);

    this.producer = session.getMessageProducer(
      new JCSMPStreamingPublishEventHandler() {
        @Override
        public void responseReceived(String messageID) {
          LOG.info("Message sent successfully with ID: {}", messageID);
        }

        @Override
        public void handleError(
          String messageID,
          JCSMPException e,
          long timestamp
        ) {
          LOG.error("Error sending message with ID: {}", messageID, e);
        }
      }
    );

    // A single scheduler thread runs the flush task, and flushToSolace is synchronized like the
    // methods that change the map, so flushes never overlap each other or a change.
    this.scheduler = Executors.newScheduledThreadPool(1);
    // Both the first delay and the period equal flushIntervalSeconds; a zero or negative value
    // makes scheduleAtFixedRate throw here.
    this.scheduler.scheduleAtFixedRate(
        this::flushToSolace,
        flushIntervalSeconds,
        flushIntervalSeconds,
        TimeUnit.SECONDS
      );
  }

  @Override
  public void start() {}

  @Override
  public void stop() {
    // Waits up to 60 seconds for a running flush, then interrupts; the producer is closed only
    // after the scheduler is done.
    scheduler.shutdown();
    try {
      if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
        scheduler.shutdownNow();
      }
    } catch (InterruptedException e) {
      scheduler.shutdownNow();
    }
    producer.close();
    LOG.info("SolaceLVQIdempotentRepository stopped.");
  }

  @Override
  public synchronized boolean add(String key) {
    // A key "id~~value" stores value under id; a key without "~~" stores an empty string, and
    // only the first two segments are used.
    String[] parts = key.split("~~");
    if (cache.containsKey(parts[0])) {
      return false;
    }
    try {
      cache.putString(parts[0], parts.length > 1 ? parts[1] : "");
    } catch (SDTException e) {
      throw new RuntimeException(e);
    } finally {
      // Mark as dirty to flush later
      flush.set(true);
    }

    return true;
  }

  @Override
  public boolean confirm(String key) {
    LOG.info("Confirming key: {}", key);
    return true;
  }

  @Override
  public synchronized boolean contains(String key) {
    // add stores only the part before "~~", so that part is looked up.
    return cache.containsKey(key.split("~~")[0]);
  }

  @Override
  public synchronized boolean remove(String key) {
    try {
      cache.remove(key.split("~~")[0]);
      return true;
    } catch (Exception e) {
      LOG.error("Error removing key from Solace LVQ: {}", e.getMessage(), e);
      return false;
    } finally {
      // Mark as dirty to flush later
      flush.set(true);
    }
  }

  @Override
  public synchronized void clear() {
    cache.clear();
    // Mark as dirty to flush later
    flush.set(true);
  }

  private synchronized void flushToSolace() {
    try {
      // The flag is cleared before the send; changes wait for the send to end, set the flag again
      // and go out on the next run.
      boolean hasToFlush = flush.getAndSet(false);
      if (!hasToFlush) {
        return;
      }

      MapMessage msg = JCSMPFactory.onlyInstance()
        .createMessage(MapMessage.class);
      // The whole map is sent every time, not just the changes.
      msg.setMap(cache);

      producer.send(msg, lvqQueue);
    } catch (JCSMPException | RuntimeException e) {
      // Caught and logged, so a failed run does not cancel the later scheduled runs.
      LOG.error("Error flushing to Solace LVQ", e);
    }
  }
}
