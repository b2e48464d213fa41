/*
 * Records Camel resume offsets in two places: the resume adapter's cache and the key/value cache
 * of a SolaceLvqPubSub. All four updateLastOffset overloads end in doUpdateOffset, which runs
 * under a lock and turns each key into a string before handing it to the pub/sub. setAdapter wraps
 * the adapter it is given in a SolaceFileResumeAdapterDelegate tied to the binding name. loadCache
 * later passes that wrapper to refreshCache, so setAdapter must run first. start and stop only
 * start and stop the pub/sub.
 */
package com.jalverex.camel.support.resume;

import com.jalverex.camel.support.resume.adapters.ResumeKey;
import com.jalverex.camel.support.resume.adapters.SolaceFileResumeAdapterDelegate;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelContextAware;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.resume.Cacheable;
import org.apache.camel.resume.Deserializable;
import org.apache.camel.resume.Offset;
import org.apache.camel.resume.OffsetKey;
import org.apache.camel.resume.Resumable;
import org.apache.camel.resume.ResumeAdapter;
import org.apache.camel.resume.ResumeStrategy;
import org.apache.camel.resume.ResumeStrategyConfiguration;
import org.apache.camel.support.resume.Offsets;
import org.apache.camel.util.ObjectHelper;
import org.jspecify.annotations.Nullable;

public class SolaceLvqResumeStrategy
  implements ResumeStrategy, CamelContextAware {

  private @Nullable SolaceLvqResumeStrategyConfiguration resumeStrategyConfiguration;
  private @Nullable CamelContext camelContext;
  /**
   * Holds the SolaceFileResumeAdapterDelegate built by setAdapter, not the adapter passed in; null
   * until setAdapter runs.
   */
  private @Nullable ResumeAdapter adapter;
  private final SolaceLvqPubSub solacePubSub;
  private final String bindingName;
  /**
   * Keeps concurrent updates from interleaving between the adapter-cache write and the pub/sub
   * write.
   */
  private final ReentrantLock writeLock = new ReentrantLock();

  public SolaceLvqResumeStrategy(
    SolaceLvqPubSub solacePubSub,
    String bindingName
  ) {
    // getResumeStrategyConfiguration returns null until setResumeStrategyConfiguration is called.
    this(null, solacePubSub, bindingName);
  }

  public SolaceLvqResumeStrategy(
    @Nullable SolaceLvqResumeStrategyConfiguration resumeStrategyConfiguration,
    SolaceLvqPubSub solacePubSub,
    String bindingName
  ) {
    this.resumeStrategyConfiguration = resumeStrategyConfiguration;
    this.solacePubSub = solacePubSub;
    this.bindingName = bindingName;
  }

  @Override
  public void setResumeStrategyConfiguration(
    ResumeStrategyConfiguration resumeStrategyConfiguration
  ) {
    // Only the Solace configuration type is accepted; any other argument, null included since
    // instanceof is then false, throws RuntimeCamelException.
    if (
      resumeStrategyConfiguration instanceof
      SolaceLvqResumeStrategyConfiguration solaceResumeStrategyConfiguration
    ) {
      this.resumeStrategyConfiguration = solaceResumeStrategyConfiguration;
    } else {
      throw new RuntimeCamelException(
        "Invalid resume strategy configuration of type " +
        ObjectHelper.className(resumeStrategyConfiguration)
      );
    }
  }

  @Override
  public @Nullable ResumeStrategyConfiguration getResumeStrategyConfiguration() {
    return resumeStrategyConfiguration;
  }

  @Override
  public void setCamelContext(CamelContext camelContext) {
    this.camelContext = camelContext;
  }

  @Override
  public @Nullable CamelContext getCamelContext() {
    return camelContext;
  }

  @Override
  public void setAdapter(ResumeAdapter adapter) {
    // getAdapter returns this wrapper, so doUpdateOffset and loadCache see the delegate rather
    // than the original adapter.
    this.adapter = new SolaceFileResumeAdapterDelegate(
        adapter,
        bindingName
      );
  }

  @Override
  public @Nullable ResumeAdapter getAdapter() {
    return adapter;
  }

  /**
   * build and init do nothing; start is the only step that touches the pub/sub.
   */
  @Override
  public void build() {}

  @Override
  public void init() {}

  @Override
  public void start() {
    solacePubSub.start();
  }

  @Override
  public void stop() {
    solacePubSub.stop();
  }

  @Override
  public void close() {
    // close is the same as stop.
    stop();
  }

  @Override
  public <T extends Resumable> void updateLastOffset(T offset)
    throws Exception {
    updateLastOffset(offset, null);
  }

  @Override
  public <T extends Resumable> void updateLastOffset(
    T offset,
    ResumeStrategy.@Nullable UpdateCallBack updateCallBack
  ) throws Exception {
    OffsetKey<?> key = offset.getOffsetKey();
    Offset<?> offsetValue = offset.getLastOffset();
    updateLastOffset(key, offsetValue, updateCallBack);
  }

  @Override
  public void updateLastOffset(OffsetKey<?> offsetKey, Offset<?> offsetValue)
    throws Exception {
    updateLastOffset(offsetKey, offsetValue, null);
  }

  @Override
  public void updateLastOffset(
    OffsetKey<?> offsetKey,
    Offset<?> offsetValue,
    ResumeStrategy.@Nullable UpdateCallBack updateCallBack
  ) throws Exception {
    try {
      writeLock.lock();
      doUpdateOffset(offsetKey, offsetValue);
    } finally {
      writeLock.unlock();
    }
  }

  protected void doUpdateOffset(OffsetKey<?> key, Offset<?> offsetValue) {
    // The offset value must be an AtomicLong, or this cast throws ClassCastException.
    AtomicLong offset = (AtomicLong) offsetValue.getValue();
    Long offsetVal = offset.get();

    // The adapter cache is written before the key type is checked, so an unsupported key still
    // reaches that cache before the exception below.
    if (getAdapter() instanceof Cacheable cacheable) {
      cacheable.add(key, Offsets.of(offset.get()));
    }

    // The key's string form is used as the pub/sub key; for a File, "data/in.csv" under /work
    // becomes "/work/data/in.csv". For an AtomicLong holding 1024, the value sent is "1024".
    if (key.getValue() instanceof ResumeKey resumeKey) {
      solacePubSub.updateCache(resumeKey.toString(), String.valueOf(offsetVal));
    } else if (key.getValue() instanceof File fileKey) {
      String keyStr = fileKey.getAbsolutePath();
      solacePubSub.updateCache(keyStr, String.valueOf(offsetVal));
    } else {
      throw new RuntimeCamelException(
        "Unsupported key type: " + key.getClass().getName()
      );
    }
  }

  public void loadCache() {
    // Throws ClassCastException if the delegate adapter is not Deserializable.
    solacePubSub.refreshCache((Deserializable) adapter);
  }
}
