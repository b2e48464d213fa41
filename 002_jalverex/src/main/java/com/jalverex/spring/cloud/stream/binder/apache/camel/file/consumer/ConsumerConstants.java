package com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.camel.component.file.remote.SftpEndpointUriFactory;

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
     * The query options of Camel's sftp endpoint, from its own URI factory; the path parts host,
     * port and directoryName belong in the destination. Callers match them ignoring case.
     */
    public static final Set<String> validSFTPParams = new SftpEndpointUriFactory().propertyNames().stream()
            .filter(name -> !Set.of("host", "port", "directoryName").contains(name))
            .collect(Collectors.toUnmodifiableSet());

}
