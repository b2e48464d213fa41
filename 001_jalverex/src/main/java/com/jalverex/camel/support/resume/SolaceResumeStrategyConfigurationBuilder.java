package com.jalverex.camel.support.resume;

import com.solacesystems.jcsmp.JCSMPSession;

import java.util.Objects;

import org.apache.camel.support.resume.BasicResumeStrategyConfigurationBuilder;
import org.jspecify.annotations.Nullable;

/**
 * Builds the configuration and checks required fields only at build time, so with-methods may be
 * called in any order.
 */
public class SolaceResumeStrategyConfigurationBuilder
  extends
    BasicResumeStrategyConfigurationBuilder<
      SolaceResumeStrategyConfigurationBuilder,
      SolaceLvqResumeStrategyConfiguration
    > {

  private @Nullable JCSMPSession solaceSession;
  private @Nullable String lvqName;
  private boolean autoProvisionLvq = false;
  /**
   * Default flush frequency passed on unless overridden.
   */
  private long cacheFlushFrequency = 3000L;

  private SolaceResumeStrategyConfigurationBuilder() {}

  public static SolaceResumeStrategyConfigurationBuilder builder() {
    return new SolaceResumeStrategyConfigurationBuilder();
  }

  /**
   * Sets the Solace session.
   *
   * @param solaceSession the Solace session.
   * @return the builder instance.
   */
  public SolaceResumeStrategyConfigurationBuilder withSolaceSession(
    @Nullable JCSMPSession solaceSession
  ) {
    this.solaceSession = solaceSession;
    return this;
  }

  /**
   * Sets the queue name.
   *
   * @param queue the queue name.
   * @return the builder instance.
   */
  public SolaceResumeStrategyConfigurationBuilder withQueue(
    @Nullable String queue
  ) {
    this.lvqName = queue;
    return this;
  }

  /**
   * Sets whether the LVQ queue should be auto-provisioned.
   *
   * @param autoProvisionLvq true to auto-provision the LVQ queue, false otherwise.
   * @return the builder instance.
   */
  public SolaceResumeStrategyConfigurationBuilder withAutoProvisionLvq(
    boolean autoProvisionLvq
  ) {
    this.autoProvisionLvq = autoProvisionLvq;
    return this;
  }

  /**
   * Sets the frequency at which the in-memory cache should be flushed to the LVQ.
   *
   * @param cacheFlushFrequency the flush frequency.
   * @return the builder instance.
   */
  public SolaceResumeStrategyConfigurationBuilder withCacheFlushFrequency(
    long cacheFlushFrequency
  ) {
    this.cacheFlushFrequency = cacheFlushFrequency;
    return this;
  }

  @Override
  public SolaceLvqResumeStrategyConfiguration build() {
    SolaceLvqResumeStrategyConfiguration configuration =
      new SolaceLvqResumeStrategyConfiguration();
    // Queue name and session are checked before any field is copied, so a failed build leaves no
    // half-filled configuration.
    Objects.requireNonNull(lvqName, "Queue name must be specified");
    Objects.requireNonNull(
      solaceSession,
      "Solace Session LVQ must not be null"
    );
    // resumeCache comes from the base builder and may be unset.
    configuration.setResumeCache(resumeCache);
    configuration.setLvqName(lvqName);
    configuration.setAutoProvisionLvq(autoProvisionLvq);
    configuration.setCacheFlushFrequency(cacheFlushFrequency);
    configuration.setSolaceSession(solaceSession);

    return configuration;
  }
}
