package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import java.util.Map;
import java.util.Set;

/**
 * Reads custom producer settings; unlike the consumer, fileFormat is taken as given with no
 * validation, so a null value is stored.
 */
public class CustomProducerProperties {

    private static final String STOP_ON_EXCEPTION = "stopOnException";
    private static final String FILE_FORMAT = "fileFormat";

    public static final Set<String> CUSTOM_PARAM_NAMES = Set.of(
            STOP_ON_EXCEPTION, FILE_FORMAT
    );

    private boolean stopOnException = false;  // default: false
    private String fileFormat = "json";

    public CustomProducerProperties() {
        // default, no param case
    }

    public CustomProducerProperties(Map<String, String> queryParams) {
        this();
        // Keys are matched case-insensitively; other keys are ignored.
        queryParams.forEach((key, value) -> {
            if ("stopOnException".equalsIgnoreCase(key)) {
                stopOnException = Boolean.parseBoolean(value);
            }else if ("fileFormat".equalsIgnoreCase(key)) {
                fileFormat = value;
            }
        });
    }

    public boolean isStopOnException() { return stopOnException; }

    public String getFileFormat() {
        return fileFormat;
    }
}
