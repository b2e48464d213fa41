/*
 * Holds one workflow's transform settings: whether the transform is enabled, and the content type
 * of its source payload. Each nested level starts as a fresh default object, so
 * getTransform().getSourcePayload() returns an object unless a setter was given null.
 */
package com.jalverex.connector.core.properties;

import org.springframework.util.MimeType;

/**
 * Settings of one workflow, bound from {@code solace.connector.workflows.<id>}.
 */
public class WorkflowProperties {

    private Transform transform = new Transform();

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    public static class Transform {

        // Off by default: the legacy transform interceptors apply.
        private boolean enabled = false;
        private SourcePayload sourcePayload = new SourcePayload();

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public SourcePayload getSourcePayload() {
            return sourcePayload;
        }

        public void setSourcePayload(SourcePayload sourcePayload) {
            this.sourcePayload = sourcePayload;
        }
    }

    public static class SourcePayload {

        /**
         * Null until set, since no default type is assigned here.
         */
        private MimeType contentType;

        public MimeType getContentType() {
            return contentType;
        }

        public void setContentType(MimeType contentType) {
            this.contentType = contentType;
        }
    }
}
