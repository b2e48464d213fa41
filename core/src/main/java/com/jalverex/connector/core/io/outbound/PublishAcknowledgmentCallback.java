package com.jalverex.connector.core.io.outbound;

/**
 * Carried by a message under the header {@code solace_connector_scst_publishAcknowledgmentCallback};
 * the producer binder reports the outcome of the publish through it.
 */
public interface PublishAcknowledgmentCallback {

    void onPublishSuccess();

    /**
     * Reports a failed publish; cause carries the reason the binder gives.
     */
    void onPublishFailure(Throwable cause);
}
