/*
 * Holds string keys shared by the consumer route code. The additionalProperties.driver.* keys are
 * SQL Server driver settings that BaseConsumerRouteBuilder writes into the Debezium endpoint
 * parameters. The CamelDebezium* names are headers that the Debezium component puts on each
 * exchange. The cdc_* names are header names for change metadata. validDebeziumParams is the
 * allow-list that decides which user-supplied query parameters reach the Debezium endpoint URI.
 * The class is a constant holder and is never instantiated.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer;

import java.util.Set;

public class ConsumerConstants {

    /* consumption headers */

    /* sqlserver */
    public final static String ADDITIONAL_PROPERTIES_SQLSERVER_ENCRYPT = "additionalProperties.driver.encrypt";
    /**
     * BaseConsumerRouteBuilder writes these keys with putIfAbsent, so a value the user supplies
     * directly under one of these keys wins over the matching sqlserver* custom parameter. They
     * pass the allow-list because every key starting with "additionalProperties." is kept.
     */
    public final static String ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_SERVER_CERTIFICATE = "additionalProperties.driver.trustServerCertificate";
    public final static String ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE = "additionalProperties.driver.trustStore";
    public final static String ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE_PASSWORD = "additionalProperties.driver.trustStorePassword";
    public final static String ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE_TYPE = "additionalProperties.driver.trustStoreType";

    /* storage */
    public static final String OFFSET_KEY = "offsets";
    /* storage schemas */
    public static final String SCHEMA_HISTORY_KEY = "schema";

    /*
     * camel debezium consumer route definition headers
     */
    public static final String CAMEL_DEBEZIUM_SOURCE_METADATA = "CamelDebeziumSourceMetadata";
    /**
     * StructToJsonProcessor reads CAMEL_DEBEZIUM_KEY and CAMEL_DEBEZIUM_BEFORE as Struct and
     * replaces them with schema-less JSON strings. DebeziumRouteBuilder drops
     * CAMEL_DEBEZIUM_BEFORE from the copy of the headers it logs on error.
     */
    public static final String CAMEL_DEBEZIUM_OPERATION = "CamelDebeziumOperation";
    public static final String CAMEL_DEBEZIUM_TIMESTAMP = "CamelDebeziumTimestamp";
    public static final String CAMEL_DEBEZIUM_KEY = "CamelDebeziumKey";
    public static final String CAMEL_DEBEZIUM_BEFORE = "CamelDebeziumBefore";

    /*
     * camel debezium consumer headers
     * DB metadata headers
     */
    public static final String CDC_DB_NAME = "cdc_db_name";
    /**
     * Of these, the shown route code sets only CDC_AFTER_SCHEMA. DebeziumRouteBuilder fills it
     * from the ".schema" part of the converted body when payloadSchemaEnabled is true.
     */
    public static final String CDC_SCHEMA = "cdc_schema";
    public static final String CDC_TABLE_NAME = "cdc_table_name";
    public static final String CDC_KEY = "cdc_key";
    public static final String CDC_TIMESTAMP = "cdc_timestamp";
    public static final String CDC_OPERATION = "cdc_operation";
    public static final String CDC_BEFORE = "cdc_before";
    public static final String CDC_COMMIT_LSN = "cdc_commit_lsn";
    public static final String CDC_CHANGE_LSN = "cdc_change_lsn";
    public static final String CDC_AFTER_SCHEMA = "cdc_after_schema";

    /**
     * BaseConsumerRouteBuilder matches keys against this set ignoring case, so "tableincludelist"
     * is kept, while an unknown key such as "foo" is dropped with a warning. Some listed names,
     * for example offsetStorage, tombstonesOnDelete and includeSchemaChanges, are then overwritten
     * or removed by the builder's forced defaults. Listing a name here does not guarantee that the
     * user's value survives.
     */
    public static final Set<String> validDebeziumParams = Set.of("additionalProperties",
            "bridgeErrorHandler",
            "configuration",
            "internalKeyConverter",
            "internalValueConverter",
            "offsetCommitPolicy",
            "offsetCommitTimeoutMs",
            "offsetFlushIntervalMs",
            "offsetStorage",
            "offsetStorageFileName",
            "offsetStoragePartitions",
            "offsetStorageReplicationFactor",
            "offsetStorageTopic",
            "autowiredEnabled",
            "binaryHandlingMode",
            "columnExcludeList",
            "columnIncludeList",
            "columnPropagateSourceType",
            "converters",
            "customMetricTags",
            "databaseHostname",
            "databaseInstance",
            "databaseNames",
            "databasePassword",
            "databasePort",
            "databaseQueryTimeoutMs",
            "databaseUser",
            "dataQueryMode",
            "datatypePropagateSourceType",
            "decimalHandlingMode",
            "errorsMaxRetries",
            "eventProcessingFailureHandlingMode",
            "heartbeatActionQuery",
            "heartbeatIntervalMs",
            "heartbeatTopicsPrefix",
            "includeSchemaChanges",
            "includeSchemaComments",
            "incrementalSnapshotAllowSchemaChanges",
            "incrementalSnapshotChunkSize",
            "incrementalSnapshotOptionRecompile",
            "incrementalSnapshotWatermarkingStrategy",
            "maxBatchSize",
            "maxIterationTransactions",
            "maxQueueSize",
            "maxQueueSizeInBytes",
            "messageKeyColumns",
            "notificationEnabledChannels",
            "notificationSinkTopicName",
            "pollIntervalMs",
            "postProcessors",
            "provideTransactionMetadata",
            "retriableRestartConnectorWaitMs",
            "schemaHistoryInternal",
            "schemaHistoryInternalFileFilename",
            "schemaHistoryInternalSkipUnparseableDdl",
            "schemaHistoryInternalStoreOnlyCapturedDatabasesDdl",
            "schemaHistoryInternalStoreOnlyCapturedTablesDdl",
            "schemaNameAdjustmentMode",
            "signalDataCollection",
            "signalEnabledChannels",
            "signalPollIntervalMs",
            "skippedOperations",
            "snapshotDelayMs",
            "snapshotFetchSize",
            "snapshotIncludeCollectionList",
            "snapshotIsolationMode",
            "snapshotLockTimeoutMs",
            "snapshotMaxThreads",
            "snapshotMode",
            "snapshotModeConfigurationBasedSnapshotData",
            "snapshotModeConfigurationBasedSnapshotOnDataError",
            "snapshotModeConfigurationBasedSnapshotOnSchemaError",
            "snapshotModeConfigurationBasedSnapshotSchema",
            "snapshotModeConfigurationBasedStartStream",
            "snapshotModeCustomName",
            "snapshotSelectStatementOverrides",
            "snapshotTablesOrderByRowCount",
            "sourceinfoStructMaker",
            "streamingDelayMs",
            "tableExcludeList",
            "tableIgnoreBuiltin",
            "tableIncludeList",
            "timePrecisionMode",
            "tombstonesOnDelete",
            "topicNamingStrategy",
            "topicPrefix",
            "transactionMetadataFactory");

    /**
     * The private constructor blocks instantiation.
     */
    private ConsumerConstants() {
    }
}
