/*
 * Holds the checkpoint settings bound from the camel-binder.checkpoint prefix: broker connection
 * settings, the queue name, whether to provision the queue and the flush interval.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import com.jalverex.spring.boot.autoconfigure.SolaceJavaProperties;

import java.util.Objects;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("camel-binder.checkpoint")
public class CheckpointProperties {

    private SolaceJavaProperties solace;
    private String lvqName;
    /**
     * Off unless set, so by default the queue must already exist.
     */
    private boolean autoProvisionLvq = false;
    /**
     * Milliseconds, used by SolaceLvqPubSub as the timer delay; zero or less makes every update
     * publish at once.
     */
    private long cacheFlushFrequency = 3000;

    public SolaceJavaProperties getSolace() {
        return solace;
    }

    public void setSolace(SolaceJavaProperties solace) {
        this.solace = solace;
    }

    public String getLvqName() {
        return lvqName;
    }

    public void setLvqName(String lvqName) {
        // Binding a null name fails here with a NullPointerException; leaving the property unset
        // keeps it null, which SolaceLvqPubSub rejects when it is built.
        Objects.requireNonNull(lvqName, "Queue name must be specified");
        this.lvqName = lvqName;
    }

    public boolean isAutoProvisionLvq() {
        return autoProvisionLvq;
    }

    public void setAutoProvisionLvq(boolean autoProvisionLvq) {
        this.autoProvisionLvq = autoProvisionLvq;
    }

    public long getCacheFlushFrequency() {
        return cacheFlushFrequency;
    }

    public void setCacheFlushFrequency(long cacheFlushFrequency) {
        this.cacheFlushFrequency = cacheFlushFrequency;
    }
}
