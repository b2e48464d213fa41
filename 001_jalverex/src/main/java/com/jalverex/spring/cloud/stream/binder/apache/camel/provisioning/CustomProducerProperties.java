/*
 * Holds the settings of a file-writing producer, built from an endpoint's query parameters. Each
 * recognised key overwrites the default of its matching field, and every other key is left alone.
 * The two public name sets let other code tell which query keys this class consumes. No setters
 * exist, so values are fixed after construction and are read only through the getters.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomProducerProperties {

    /**
     * Instance logger keyed on the runtime class, so a subclass logs under its own name; it is
     * used only to report numbers that fail to parse.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The key constants keep the camel-case spelling used in the two name sets, while the
     * constructor's switch matches each key's all-lowercase form, so adding a key needs both a
     * constant and a lowercase case label.
     */
    private static final String UNIQUE_IDENTIFIER_HEADER = "uniqueIdentifierHeader";

    private static final String PREVENT_DUPLICATES = "preventDuplicates";

    private static final String PREVENT_DUPLICATES_ONLY_FOR_REDELIVERED_EVENTS = "preventDuplicatesOnlyForRedeliveredEvents";

    private static final String CACHE_SIZE = "cacheSize";

    public static final String MAX_EVENTS_PER_FILE = "maxEventsPerFile";

    public static final String MAX_FILE_SIZE = "maxFileSize";

    public static final String FILE_NAME = "fileName";

    public static final String IGNORE_NULL_PAYLOAD = "ignoreNullPayload";

    public static final String NULL_PAYLOAD_SUBSTITUTE = "nullPayloadSubstitute";

    public static final String PREPEND_EVENT = "prependToEvent";

    public static final String APPEND_EVENT = "appendToEvent";

    public static final String PREPEND_FILE = "prependToFile";

    public static final String APPEND_FILE = "appendToFile";

    public static final String PREPEND_FIRST_EVENT = "prependToFirstEvent";

    public static final String LINE_SEPARATOR = "lineSeparator";

    private static final String STOP_ON_EXCEPTION = "stopOnException";

    private static final String FILE_FORMAT = "fileFormat";

    /**
     * The keys read by the SFTP producer route. A key added to the switch in the constructor
     * should also be added here or to FILE_STORAGE_PARAM_NAMES.
     */
    public static final Set<String> CUSTOM_PARAM_NAMES = Set.of(
            UNIQUE_IDENTIFIER_HEADER,
            PREVENT_DUPLICATES,
            PREVENT_DUPLICATES_ONLY_FOR_REDELIVERED_EVENTS,
            CACHE_SIZE,
            MAX_EVENTS_PER_FILE,
            MAX_FILE_SIZE,
            FILE_NAME,
            IGNORE_NULL_PAYLOAD,
            NULL_PAYLOAD_SUBSTITUTE,
            PREPEND_EVENT,
            APPEND_EVENT,
            PREPEND_FILE,
            APPEND_FILE,
            PREPEND_FIRST_EVENT,
            LINE_SEPARATOR
    );

    /**
     * The keys read by the file-storage producer routes (BaseProducerRouteBuilder), which strip
     * only these from their endpoint URI.
     */
    public static final Set<String> FILE_STORAGE_PARAM_NAMES = Set.of(
            STOP_ON_EXCEPTION, FILE_FORMAT
    );

    /**
     * Public so other code can see which header name is used when no uniqueIdentifierHeader is
     * given.
     */
    public static final String DEFAULT_UNIQUE_IDENTIFIER_HEADER = "eventId";

    private String uniqueIdentifierHeader = DEFAULT_UNIQUE_IDENTIFIER_HEADER;

    private boolean preventDuplicates = false;

    private boolean preventDuplicatesOnlyForRedeliveredEvents = true;

    /**
     * Replaced only by a value that Integer.parseInt accepts; zero or negative values are taken as
     * they are, since there is no range check.
     */
    private int cacheSize = 260;

    /**
     * Both size limits start at 0 and take any value Long.parseLong accepts, with no range check.
     */
    private long maxEventsPerFile = 0;

    private long maxFileSize = 0;

    private @Nullable String fileName;

    private boolean ignoreNullPayload = true;

    private String nullPayloadSubstitute = "DEFAULT_PAYLOAD";

    /**
     * For this and the other affix fields, a null or empty query value keeps the default, so
     * appendToEvent cannot be configured to the empty string.
     */
    private String prependToEvent = "";

    private String appendToEvent = "\n";

    private String prependToFile = "";

    private String appendToFile = "";

    private String prependToFirstEvent = "";

    private String lineSeparator = "\n";

    private boolean stopOnException = false;

    /**
     * Taken as given with no validation, so a null value is stored.
     */
    private String fileFormat = "json";

    public CustomProducerProperties() {
    }

    public CustomProducerProperties(Map<String, String> queryParams) {
        this();
        // Parameter names are matched case-insensitively
        queryParams.forEach((key, value) -> {
            String paramName = key.toLowerCase();
            // Keys differing only in case land on the same label, e.g. "fileName" and "FILENAME";
            // the one the map yields last wins.
            switch (paramName) {
                case "filename":
                    if (value != null && !value.isEmpty()) {
                        // Every occurrence is replaced: "orders-$#{date:now:yyyyMMdd}.csv" is
                        // stored as "orders-${date:now:yyyyMMdd}.csv".
                        value = value.replace("$#{", "${");
                        fileName = value;
                    }
                    break;
                case "preventduplicates":
                    // Boolean.parseBoolean returns true only for "true" in any case; null, "yes"
                    // or "1" all give false.
                    preventDuplicates = Boolean.parseBoolean(value);
                    break;
                case "preventduplicatesonlyforredeliveredevents":
                    // Because this field defaults to true, any value other than "true" switches it
                    // off, including typos such as "ture".
                    preventDuplicatesOnlyForRedeliveredEvents = Boolean.parseBoolean(value);
                    break;
                case "uniqueidentifierheader":
                    if (value != null && !value.isEmpty()) {
                        uniqueIdentifierHeader = value;
                    }
                    break;
                case "cachesize":
                    try {
                        // Integer.parseInt also throws NumberFormatException on null, so a null or
                        // malformed value such as "abc" or "1.5" is logged and 260 is kept.
                        cacheSize = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        log.error("Invalid cacheSize value: {}. Default cacheSize will be used.", value);
                    }
                    break;
                case "maxeventsperfile":
                    try {
                        // A value such as "10k" fails Long.parseLong, is logged, and the limit
                        // stays at 0.
                        maxEventsPerFile = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        log.error("Invalid maxEventsPerFile value: {}. Default maxEventsPerFile will be used.", value);
                    }
                    break;
                case "maxfilesize":
                    try {
                        maxFileSize = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        log.error("Invalid maxFileSize value: {}. Default maxFileSize will be used.", value);
                    }
                    break;
                case "ignorenullpayload":
                    ignoreNullPayload = Boolean.parseBoolean(value);
                    break;
                case "nullpayloadsubstitute":
                    if (value != null && !value.isEmpty()) {
                        nullPayloadSubstitute = value;
                    }
                    break;
                case "prependtoevent":
                    if (value != null && !value.isEmpty()) {
                        prependToEvent = value;
                    }
                    break;
                case "appendtoevent":
                    if (value != null && !value.isEmpty()) {
                        appendToEvent = value;
                    }
                    break;
                case "prependtofile":
                    if (value != null && !value.isEmpty()) {
                        prependToFile = value;
                    }
                    break;
                case "appendtofile":
                    if (value != null && !value.isEmpty()) {
                        appendToFile = value;
                    }
                    break;
                case "prependtofirstevent":
                    if (value != null && !value.isEmpty()) {
                        prependToFirstEvent = value;
                    }
                    break;
                case "lineseparator":
                    // Unlike the other text keys, only null is rejected here, so an empty value
                    // sets an empty separator.
                    if (value != null) {
                        lineSeparator = value;
                    }
                    break;
                case "stoponexception":
                    stopOnException = Boolean.parseBoolean(value);
                    break;
                case "fileformat":
                    // Stored exactly as given, with its case kept.
                    fileFormat = value;
                    break;
                // Unrecognised keys, including endpoint options meant for other components, are
                // skipped without a log entry.
                default:
                    break;
            }
        });
    }

    public String getUniqueIdentifierHeader() {
        return uniqueIdentifierHeader;
    }

    public boolean isPreventDuplicates() {
        return preventDuplicates;
    }

    public boolean isPreventDuplicatesOnlyForRedeliveredEvents() {
        return preventDuplicatesOnlyForRedeliveredEvents;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public long getMaxEventsPerFile() {
        return maxEventsPerFile;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Null unless the object was built with a non-empty fileName parameter.
     */
    public @Nullable String getFileName() {
        return fileName;
    }

    public boolean isIgnoreNullPayload() {
        return ignoreNullPayload;
    }

    public String getNullPayloadSubstitute() {
        return nullPayloadSubstitute;
    }

    public String getPrependToEvent() {
        return prependToEvent;
    }

    public String getAppendToEvent() {
        return appendToEvent;
    }

    public String getPrependToFile() {
        return prependToFile;
    }

    public String getAppendToFile() {
        return appendToFile;
    }

    public String getPrependToFirstEvent() {
        return prependToFirstEvent;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public boolean isStopOnException() {
        return stopOnException;
    }

    public String getFileFormat() {
        return fileFormat;
    }
}
