/*
 * Parses the binder's own consumer options out of the endpoint query-parameter map and keeps them
 * as typed values. Only exact key matches with non-null, non-empty values replace the defaults set
 * by the no-argument constructor. BaseConsumerRouteBuilder reads these values to shape the
 * Debezium parameters, and DebeziumRouteBuilder reads them to shape the route. CUSTOM_PARAM_NAMES
 * tells the builder which keys to strip before building the Debezium endpoint.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import java.util.Map;
import java.util.Set;

/* source component configuration, outside debezium scope akin to kafka */
public class CustomConsumerProperties {
    private static final String PAYLOAD_SCHEMA_ENABLED = "payloadSchemaEnabled";
    private static final String SKIP_DELETE_EVENTS = "skipDeleteEvents";
    private static final String MODE = "mode";

    /* sqlserver */
    private static final String SQLSERVER_ENCRYPT = "sqlserverEncrypt";
    private static final String SQLSERVER_TRUST_SERVER_CERTIFICATE = "sqlserverTrustServerCertificate";
    private static final String SQLSERVER_TRUST_STORE = "sqlserverTrustStore";
    private static final String SQLSERVER_TRUST_STORE_PASSWORD = "sqlserverTrustStorePassword";
    private static final String SQLSERVER_TRUST_STORE_TYPE = "sqlserverTrustStoreType";

    /**
     * BaseConsumerRouteBuilder strips keys matching these names, ignoring case, from the Debezium
     * endpoint parameters. This set must list every key the constructor reads.
     */
    public static final Set<String> CUSTOM_PARAM_NAMES = Set.of(
            PAYLOAD_SCHEMA_ENABLED,
            SKIP_DELETE_EVENTS,
            MODE,
            SQLSERVER_ENCRYPT,
            SQLSERVER_TRUST_SERVER_CERTIFICATE,
            SQLSERVER_TRUST_STORE,
            SQLSERVER_TRUST_STORE_PASSWORD,
            SQLSERVER_TRUST_STORE_TYPE);

    /*
     * Custom Parameters for Consumption
     */
    private String mode;
    /**
     * When true, the route splits the JSON envelope into a schema header and a payload body.
     */
    private boolean payloadSchemaEnabled = false;
    /**
     * The default true makes the builder default skippedOperations to "t,d".
     */
    private boolean skipDeleteEvents = true;
    /**
     * Null means not supplied, and then the builder writes no driver.encrypt value.
     */
    private Boolean sqlserverEncrypt;
    private Boolean sqlserverTrustServerCertificate;
    /**
     * The empty string means not supplied. The builder tests isEmpty(), so these fields must never
     * be null.
     */
    private String sqlserverTrustStore;
    private String sqlserverTrustStorePassword;
    private String sqlserverTrustStoreType;

    /**
     * Sets the "not supplied" markers; the other constructor relies on them through this().
     */
    public CustomConsumerProperties() {
        this.mode = "single";
        this.sqlserverEncrypt = null;
        this.sqlserverTrustServerCertificate = null;
        this.sqlserverTrustStore = "";
        this.sqlserverTrustStorePassword = "";
        this.sqlserverTrustStoreType = "";
    }

    /**
     * The map must be non-null. Keys match exactly, so "Mode" is not read here.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" become
     * false rather than keeping the default.
     */
    public CustomConsumerProperties(Map<String, String> queryParams) {
        this();
        queryParams.forEach((key, value) -> {
            if (MODE.equals(key) && value != null && !value.isEmpty()) {
                this.mode = value;
            }
            if (PAYLOAD_SCHEMA_ENABLED.equals(key) && value != null && !value.isEmpty()) {
                this.payloadSchemaEnabled = Boolean.parseBoolean(value);
            }
            if (SKIP_DELETE_EVENTS.equals(key) && value != null && !value.isEmpty()) {
                this.skipDeleteEvents = Boolean.parseBoolean(value);
            }

            /* sqlserver */
            if (SQLSERVER_ENCRYPT.equals(key) && value != null && !value.isEmpty()) {
                this.sqlserverEncrypt = Boolean.parseBoolean(value);
            }

            if (SQLSERVER_TRUST_SERVER_CERTIFICATE.equals(key) && value != null && !value.isEmpty()) {
                this.sqlserverTrustServerCertificate = Boolean.parseBoolean(value);
            }

            if (SQLSERVER_TRUST_STORE.equals(key) && value != null && !value.isEmpty()) {
                this.sqlserverTrustStore = value;
            }

            if (SQLSERVER_TRUST_STORE_PASSWORD.equals(key) && value != null && !value.isEmpty()) {
                this.sqlserverTrustStorePassword = value;
            }

            if (SQLSERVER_TRUST_STORE_TYPE.equals(key) && value != null && !value.isEmpty()) {
                this.sqlserverTrustStoreType = value;
            }
        });
    }

    public boolean getPayloadSchemaEnabled() {
        return payloadSchemaEnabled;
    }

    public boolean getSkipDeleteEvents() {
        return skipDeleteEvents;
    }

    /**
     * BaseConsumerRouteBuilder compares this value to "bulk" ignoring case, and treats everything
     * else as single-table mode.
     */
    public String getMode() {
        return mode;
    }

    public Boolean getSqlserverEncrypt() {
        return sqlserverEncrypt;
    }

    public Boolean getSqlserverTrustServerCertificate() {
        return sqlserverTrustServerCertificate;
    }

    public String getSqlserverTrustStore() {
        return sqlserverTrustStore;
    }
    public String getSqlserverTrustStorePassword() {
        return sqlserverTrustStorePassword;
    }

    public String getSqlserverTrustStoreType() {
        return sqlserverTrustStoreType;
    }
}
