/*
 * Holds the checkpoint queue settings that CamelConfig passes to the offset store's queue
 * publisher-subscriber when the context starts.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under solace.mongocdc.checkpoint; a flush frequency of zero or less makes
 * every save flush immediately.
 */
@ConfigurationProperties("solace.mongocdc.checkpoint")
public class CheckpointProperties {

    /**
     * Has no default; CamelConfig asserts it has text, so startup fails while it is unset.
     */
    private String lvqName;
    /**
     * False by default; it is passed as the last SolaceLvqPubSub constructor argument.
     */
    private boolean autoProvisionLvq = false;
    /**
     * Defaults to 3000; CamelConfig passes it as the cache flush frequency.
     */
    private long cacheFlushFrequency = 3000;

    public String getLvqName() {
        return lvqName;
    }

    public void setLvqName(String lvqName) {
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
