/*
 * Checks two rules: how a payload data type policy narrows payloads, and how the topology resolves
 * binding names to workflow ids.
 */
package com.jalverex.connector.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import com.jalverex.connector.core.io.provider.PayloadDataType;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

class WorkflowRulesTest {

    private final ObjectMapper jsonMapper = new ObjectMapper();

    @Test
    void narrowingToStringKeepsBinaryAndWritesObjectsAsText() {
        // Every payload is narrowed to STRING except BINARY, which is kept as it is.
        PayloadDataTypePolicy policy = PayloadDataTypePolicy.narrowAllTo(PayloadDataType.STRING).keep(PayloadDataType.BINARY).build();
        byte[] bytes = {1, 2};

        // A kept byte array comes back as the very same instance, not a copy.
        assertThat(policy.apply(bytes, jsonMapper)).isSameAs(bytes);
        assertThat(policy.apply("text", jsonMapper)).isEqualTo("text");
        // A map holding a list is written by the mapper as JSON text.
        assertThat(policy.apply(Map.of("a", List.of(1, 2)), jsonMapper)).isEqualTo("{\"a\":[1,2]}");
        // The number 42 becomes its string form, "42".
        assertThat(policy.apply(42, jsonMapper)).isEqualTo("42");
        Map<String, Integer> map = Map.of("a", 1);
        // keepAll returns the same map instance, with no conversion at all.
        assertThat(PayloadDataTypePolicy.keepAll().apply(map, jsonMapper)).isSameAs(map);
    }

    @Test
    void topologyMapsBothBindingsOfAWorkflowAndRejectsOthers() {
        ConnectorProperties properties = new ConnectorProperties();
        // One workflow with id "0" yields the two bindings input-0 and output-0.
        properties.getWorkflows().put("0", new WorkflowProperties());
        MicroIntegrationTopology topology = new MicroIntegrationTopology(properties);

        assertThat(topology.binding("input-0").workflowId()).isEqualTo("0");
        assertThat(topology.binding("output-0").workflowId()).isEqualTo("0");
        // No workflow "1" exists, so input-1 has no entry and binding() throws.
        assertThatIllegalArgumentException().isThrownBy(() -> topology.binding("input-1"));
    }
}
