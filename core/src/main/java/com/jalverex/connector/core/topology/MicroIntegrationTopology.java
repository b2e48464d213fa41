package com.jalverex.connector.core.topology;

import com.jalverex.connector.core.properties.ConnectorProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each workflow's bindings to the workflow: {@code input-<id>} and {@code output-<id>} both
 * belong to workflow {@code <id>}.
 */
public class MicroIntegrationTopology {

    /**
     * Keyed by binding name; filled once from the workflows present at construction, so workflows
     * added later are not seen.
     */
    private final Map<String, Binding> bindings = new HashMap<>();

    public MicroIntegrationTopology(ConnectorProperties connectorProperties) {
        for (String workflowId : connectorProperties.getWorkflows().keySet()) {
            // Workflow "0" yields bindings input-0 and output-0, both mapped back to "0".
            bindings.put("input-" + workflowId, new Binding("input-" + workflowId, workflowId));
            bindings.put("output-" + workflowId, new Binding("output-" + workflowId, workflowId));
        }
    }

    /**
     * Throws IllegalArgumentException for a binding outside every workflow.
     */
    public Binding binding(String bindingName) {
        Binding binding = bindings.get(bindingName);
        if (binding == null) {
            throw new IllegalArgumentException("Binding " + bindingName + " belongs to no workflow");
        }
        return binding;
    }

    public record Binding(String bindingName, String workflowId) {
    }
}
