package com.jalverex.camel.support.resume;

import com.solacesystems.jcsmp.JCSMPSession;

import java.util.Objects;

import org.apache.camel.resume.ResumeStrategyConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Settings for SolaceLvqResumeStrategy; the service name it reports is used to look the strategy
 * up.
 */
public class SolaceLvqResumeStrategyConfiguration
  extends ResumeStrategyConfiguration {

  private @Nullable JCSMPSession solaceSession;
  private @Nullable String lvqName;
  private boolean autoProvisionLvq;
  private long cacheFlushFrequency;

  public @Nullable JCSMPSession getSolaceSession() {
    return solaceSession;
  }

  /**
   * Sets the Solace session.
   *
   * @param solaceSession the Solace session.
   */
  public void setSolaceSession(JCSMPSession solaceSession) {
    // Rejects null at once, though the getter stays nullable until this is called.
    Objects.requireNonNull(solaceSession, "Solace session must be specified");
    this.solaceSession = solaceSession;
  }

  public @Nullable String getLvqName() {
    return lvqName;
  }

  /**
   * Sets the LVQ queue name.
   *
   * @param lvqName the LVQ name.
   */
  public void setLvqName(String lvqName) {
    // Null is rejected; an empty name is accepted.
    Objects.requireNonNull(lvqName, "Queue name must be specified");
    this.lvqName = lvqName;
  }

  public boolean isAutoProvisionLvq() {
    return autoProvisionLvq;
  }

  /**
   * Sets whether the LVQ queue should be auto-provisioned.
   *
   * @param autoProvisionLvq true to auto-provision the LVQ queue, false otherwise.
   */
  public void setAutoProvisionLvq(boolean autoProvisionLvq) {
    this.autoProvisionLvq = autoProvisionLvq;
  }

  /**
   * Zero unless set; the builder supplies 3000 by default.
   */
  public long getCacheFlushFrequency() {
    return cacheFlushFrequency;
  }

  /**
   * Sets the frequency at which the in-memory cache should be flushed to the LVQ.
   *
   * @param cacheFlushFrequency the flush frequency.
   */
  public void setCacheFlushFrequency(long cacheFlushFrequency) {
    this.cacheFlushFrequency = cacheFlushFrequency;
  }

  @Override
  public String resumeStrategyService() {
    // Must match the name the strategy is registered under, or resolution fails.
    return "solace-resume-strategy";
  }
}
