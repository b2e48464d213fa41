package com.jalverex.connector.core.properties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The connector's workflows, keyed by workflow id; workflow {@code <id>} joins binding
 * {@code input-<id>} to binding {@code output-<id>}.
 */
@ConfigurationProperties("solace.connector")
public class ConnectorProperties {

    /**
     * LinkedHashMap keeps the workflows in the order they were bound; a setter call replaces the
     * map with whatever map is passed.
     */
    private Map<String, WorkflowProperties> workflows = new LinkedHashMap<>();

    public Map<String, WorkflowProperties> getWorkflows() {
        return workflows;
    }

    public void setWorkflows(Map<String, WorkflowProperties> workflows) {
        this.workflows = workflows;
    }
}
