/*
 * Holds the consumer-side file-parsing options, filled from a binding's endpoint query map, with
 * defaults for anything missing or invalid. The map constructor first applies the defaults through
 * the no-argument constructor. It then matches each key ignoring case and overrides an option only
 * when the value passes its check. CUSTOM_PARAM_NAMES lists the keys that BaseConsumerRouteBuilder
 * removes before building the endpoint URI, so each of these options is parsed here and not passed
 * to Camel.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomConsumerProperties {

    /**
     * Instance logger, used only to report an unparsable maxFileSize.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String FILE_TYPE = "fileType";
    private static final String EVENT_DELIMITER = "eventDelimiter";
    private static final String JSON_PATH = "jsonPath";
    private static final String X_PATH = "xPath";
    private static final String IGNORE_HEADER_LINE = "ignoreHeaderLine";
    private static final String PARAM_DELIMITER = "paramDelimiter";
    private static final String PARAM_NAMES = "paramNames";
    private static final String PAYLOAD_FORMAT = "payloadFormat";
    private static final String MAX_FILE_SIZE = "maxFileSize";
    private static final String STOP_ON_EXCEPTION = "stopOnException";

    /**
     * Callers compare these names ignoring case, matching the lower-casing in the map constructor.
     */
    public static final Set<String> CUSTOM_PARAM_NAMES = Set.of(
            FILE_TYPE, EVENT_DELIMITER, JSON_PATH, X_PATH, IGNORE_HEADER_LINE,
            PARAM_DELIMITER, PARAM_NAMES, PAYLOAD_FORMAT, MAX_FILE_SIZE, STOP_ON_EXCEPTION
    );

    /**
     * Delimited is the fallback; only json or xml can replace it.
     */
    private String fileType = ConsumerConstants.FILE_TYPE_DELIMITED;
    private String jsonPath;
    private String xPath;
    /**
     * Defaults to a newline; a null or empty value keeps it.
     */
    private String eventDelimiter = "\n";
    private boolean ignoreHeaderLine;
    private String paramDelimiter;
    private String paramNames;
    private String payloadFormat;
    private long maxFileSize;
    private boolean stopOnException;

    public CustomConsumerProperties() {
        this.jsonPath = "$";
        this.xPath = "/";
        this.ignoreHeaderLine = false;
        this.paramDelimiter = ",";
        this.paramNames = "";
        this.payloadFormat = ConsumerConstants.PAYLOAD_FORMAT_JSON;
        // 2097152 bytes is 2 × 1024 × 1024, or 2 MiB.
        this.maxFileSize = 2097152L;
        this.stopOnException = false;
    }

    /**
     * Applies the defaults first, then walks every entry; a key matching no option is ignored
     * here, since it is left for the Camel endpoint.
     */
    public CustomConsumerProperties(Map<String, String> queryParams) {
        // Read properties for consumer connector binding
        this();
        queryParams.forEach((key, value) -> {
            // Lower-casing lets FileType, FILETYPE and filetype all set the same option; if the
            // map holds two such spellings, the one iterated last wins.
            String paramName = key.toLowerCase();
            switch (paramName) {
                // The value is stored as given, so JSON stays upper case; any other value, null
                // included, leaves the default.
                case "filetype":
                    // Validate the filetype param to be json/xml, otherwise keep the default (delimited)
                    if (ConsumerConstants.FILE_TYPE_JSON.equalsIgnoreCase(value) || ConsumerConstants.FILE_TYPE_XML.equalsIgnoreCase(value))
                        fileType = value;
                    break;
                case "eventdelimiter":
                    if (value != null && !value.isEmpty())
                        eventDelimiter = value;
                    break;
                case "jsonpath":
                    if (value != null && !value.isEmpty())
                        jsonPath = value;
                    break;
                case "xpath":
                    if (value != null && !value.isEmpty())
                        xPath = value;
                    break;
                case "ignoreheaderline":
                    // parseBoolean gives true only for "true" in any case; null, "yes" or "1" give
                    // false and replace any earlier value.
                    ignoreHeaderLine = Boolean.parseBoolean(value);
                    break;
                case "paramdelimiter":
                    if (value != null && !value.isEmpty())
                        paramDelimiter = value;
                    break;
                case "paramnames":
                    if (value != null && !value.isEmpty())
                        paramNames = value;
                    break;
                // An explicit json value also falls through and keeps the default.
                case "payloadformat":
                    // default(json)
                    if (ConsumerConstants.PAYLOAD_FORMAT_TEXT.equalsIgnoreCase(value) ||
                            ConsumerConstants.PAYLOAD_FORMAT_BYTES.equalsIgnoreCase(value))
                        payloadFormat = value;
                    break;
                case "maxfilesize":
                    try {
                        // A non-numeric or null value throws NumberFormatException and keeps the
                        // previous value; a negative number such as -1 parses and is stored.
                        maxFileSize = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        // keep default of 2MB
                        log.error("Invalid maxFileSize value: {}, default maxFileSize={}", value, maxFileSize);
                    }
                    break;
                case "stoponexception":
                    stopOnException = Boolean.parseBoolean(value);
                    break;
                default:
                    break;
            }
        });
    }

    public String getFileType() {
        return fileType;
    }

    public String getEventDelimiter() {
        return eventDelimiter;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public String getXPath() {
        return xPath;
    }

    public boolean isIgnoreHeaderLine() {
        return ignoreHeaderLine;
    }

    public String getParamDelimiter() {
        return paramDelimiter;
    }

    public String getParamNames() {
        return paramNames;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public long getMaxFileSize() { return maxFileSize; }

    public boolean isStopOnException() { return stopOnException; }

    @Override
    public String toString() {
        return "CustomConsumerProperties{" +
                "fileType='" + fileType + '\'' +
                ", jsonPath='" + jsonPath + '\'' +
                ", xPath='" + xPath + '\'' +
                ", eventDelimiter='" + eventDelimiter + '\'' +
                ", ignoreHeaderLine=" + ignoreHeaderLine +
                ", paramDelimiter='" + paramDelimiter + '\'' +
                ", paramNames='" + paramNames + '\'' +
                ", payloadFormat='" + payloadFormat + '\'' +
                ", maxFileSize=" + maxFileSize +
                ", stopOnException=" + stopOnException +
                '}';
    }
}
