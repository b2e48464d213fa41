package com.jalverex.connector.core.customizer;

import com.jalverex.connector.core.properties.WorkflowProperties;

import java.util.List;

/**
 * Checks a workflow's configuration once at startup, before any binding starts; an exception
 * aborts startup.
 */
@FunctionalInterface
public interface ConfigurationValidation {

    /**
     * Consumer and producer bindings arrive only as name and binder type, without their full
     * binding properties.
     */
    void validate(List<BindingInfo> consumerBindings, WorkflowProperties workflowProperties, List<BindingInfo> producerBindings);

    /**
     * The explicit getters return the same values as the record accessors bindingName() and
     * binderType().
     */
    record BindingInfo(String bindingName, String binderType) {

        public String getBindingName() {
            return bindingName;
        }

        public String getBinderType() {
            return binderType;
        }
    }
}
