package com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer;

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

}
