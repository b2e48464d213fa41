package com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer;

import java.util.Set;

/**
 * String values matched case-insensitively against the fileType and payloadFormat query params;
 * "json" appears in both groups independently.
 */
public class ConsumerConstants {

    private ConsumerConstants(){}
    public static final String FILE_TYPE_DELIMITED = "delimited";
    public static final String FILE_TYPE_JSON = "json";
    public static final String FILE_TYPE_XML = "xml";
    public static final String PAYLOAD_FORMAT_JSON = "json";
    public static final String PAYLOAD_FORMAT_TEXT = "text";
    public static final String PAYLOAD_FORMAT_BYTES = "bytes";

    /**
     * The query options of Camel's sftp endpoint (camel-ftp 4.22.3); host, port and directory
     * belong in the destination. Callers match them ignoring case.
     */
    public static final Set<String> validSFTPParams = Set.of(
            "allowNullBody", "antExclude", "antFilterCaseSensitive", "antInclude", "autoCreate",
            "autoCreateKnownHostsFile", "backoffErrorThreshold", "backoffIdleThreshold", "backoffMultiplier",
            "binary", "bindAddress", "bridgeErrorHandler", "browseLimit", "bulkRequests", "caSignatureAlgorithms",
            "certBytes", "certFile", "certUri", "charset", "checksumFileAlgorithm", "checksumWriteFile", "chmod",
            "chmodDirectory", "ciphers", "compression", "connectTimeout", "delay", "delete", "disconnect",
            "disconnectOnBatchComplete", "doneFileName", "download", "eagerDeleteTargetFile",
            "eagerMaxMessagesPerPoll", "exceptionHandler", "exchangePattern", "exclude", "excludeExt",
            "exclusiveReadLockStrategy", "existDirCheckUsingLs", "fastExistsCheck", "fileExist", "fileName",
            "filenameEncoding", "filter", "filterDirectory", "filterFile", "flatten", "greedy", "idempotent",
            "idempotentEager", "idempotentKey", "idempotentRepository", "ignoreFileNotFoundOrPermissionError",
            "include", "includeExt", "initialDelay", "inProgressRepository", "jailStartingDirectory",
            "jschLoggingLevel", "keepLastModified", "keyExchangeProtocols", "keyPair", "knownHosts",
            "knownHostsFile", "knownHostsUri", "lazyStartProducer", "localWorkDirectory", "maxDepth",
            "maximumReconnectAttempts", "maxMessagesPerPoll", "minDepth", "move", "moveExisting",
            "moveExistingFileStrategy", "moveFailed", "noop", "onCompletionExceptionHandler", "passiveMode",
            "password", "pollStrategy", "preferredAuthentications", "preMove", "preSort", "privateKey",
            "privateKeyFile", "privateKeyPassphrase", "privateKeyUri", "processStrategy", "proxy",
            "publicKeyAcceptedAlgorithms", "readLock", "readLockCheckInterval", "readLockDeleteOrphanLockFiles",
            "readLockIdempotentReleaseAsync", "readLockIdempotentReleaseAsyncPoolSize",
            "readLockIdempotentReleaseDelay", "readLockIdempotentReleaseExecutorService", "readLockLoggingLevel",
            "readLockMarkerFile", "readLockMinAge", "readLockMinLength", "readLockRemoveOnCommit",
            "readLockRemoveOnRollback", "readLockTimeout", "reconnectDelay", "recursive", "repeatCount",
            "runLoggingLevel", "scheduledExecutorService", "scheduler", "schedulerProperties",
            "sendEmptyMessageWhenIdle", "sendNoop", "separator", "serverAliveCountMax", "serverAliveInterval",
            "serverHostKeys", "serverMessageLoggingLevel", "shuffle", "sortBy", "sorter", "soTimeout",
            "startScheduler", "stepwise", "streamDownload", "strictHostKeyChecking", "tempFileName", "tempPrefix",
            "throwExceptionOnConnectFailed", "timeout", "timeUnit", "useFixedDelay", "useList", "username",
            "useUserKnownHostsFile"
    );

}
