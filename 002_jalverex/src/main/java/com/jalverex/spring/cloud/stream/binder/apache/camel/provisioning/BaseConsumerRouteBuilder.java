/*
 * Provides the shared base for Camel routes that consume files for a Spring Cloud Stream binding,
 * plus the processors those routes plug in. The constructor splits the binding's endpoint query
 * map in two: the custom parsing options go into customQueryParams, and the remaining Camel
 * options may be trimmed by an optional customizer before createEndpointUri joins them to the
 * destination. CheckpointRestoringProcessor and ResumeProcessor both read the
 * CamelFileInitialOffset header of an exchange, so a file can be resumed by skipping events
 * already counted. FileSizeProcessor stops oversized files. Subclasses supply configure() and
 * build the routes from these parts.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.camel.support.resume.adapters.ResumeKey;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.FileUtils;
import com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.GenericFile;
import org.apache.camel.resume.Resumable;
import org.apache.camel.resume.ResumeStrategy;
import org.apache.camel.support.resume.Resumables;
import org.apache.camel.util.FileUtil;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * Base for file consumer routes; the constructor derives the endpoint query parameters once, so
 * later changes to the endpoint's query map are not reflected in createEndpointUri.
 */
public abstract class BaseConsumerRouteBuilder extends RouteBuilder {

    /**
     * Static logger, needed because restrictToSftpParameters is static and cannot reach an
     * instance logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseConsumerRouteBuilder.class);
    
    protected final String destination;
    protected final String group;
    protected final ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties;
    protected final SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration;
    protected final CamelRouteInfo camelRouteInfo;
    protected final CamelRouteInfo camelErrorRouteInfo;
    protected final CamelEndpointUriProvider camelEndpointUriProvider;
    protected final String bindingName;
    protected final SolaceLvqPubSub solaceLVQResumePubSub;
    /**
     * Custom parsing options read from the same raw query map; their names are the ones removed
     * from camelStandardQueryParams.
     */
    protected final CustomConsumerProperties customQueryParams;
    /**
     * Computed once in the constructor; createEndpointUri and getCamelStandardQueryParams both
     * hand out this same map.
     */
    protected final Map<String, String> camelStandardQueryParams;
    /**
     * Receives the filtered map before it is stored and may change it in place; null keeps the map
     * as filtered.
     */
    protected final @Nullable Consumer<Map<String, String>> standardQueryParameterCustomizer;
    protected final @Nullable CamelMessageCustomizer camelMessageCustomizer;
    /**
     * Volatile because it can be set through setRoutePostCompletionCustomizer after construction
     * while route threads read it.
     */
    protected volatile @Nullable BiConsumer<Exchange, String> routePostCompletionCustomizer;
    
    /**
     * Format with one %s placeholder for the per-file processing route id.
     */
    protected static final String PROCESSING_ROUTE_ID_PATTERN = "file-processing-route-%s";

    /**
     * Exchange header under which FileSizeProcessor stores its already released CountDownLatch.
     */
    protected static final String SYNCHRONIZER_HEADER = "synchronizer";

    /**
     * For SFTP routes: the endpoint gets only the parameters known to the sftp component (see
     * restrictToSftpParameters).
     */
    protected BaseConsumerRouteBuilder(
            String destination,
            String group,
            ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
            CamelRouteInfo camelRouteInfo,
            CamelRouteInfo camelErrorRouteInfo,
            CamelEndpointUriProvider camelEndpointUriProvider,
            SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
            SolaceLvqPubSub solaceLVQResumePubSub) {
        // Uses restrictToSftpParameters as the customizer and no message customizer, so the
        // endpoint URI keeps only sftp options.
        this(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo,
             camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub,
             BaseConsumerRouteBuilder::restrictToSftpParameters, null);
    }

    
    /**
     * Both other constructors delegate here; the binding name and both parameter views are derived
     * from extendedConsumerProperties.
     */
    protected BaseConsumerRouteBuilder(String destination, String group,
                                    ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
                                    CamelRouteInfo camelRouteInfo,
                                    CamelRouteInfo camelErrorRouteInfo,
                                    CamelEndpointUriProvider camelEndpointUriProvider,
                                    SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
                                    SolaceLvqPubSub solaceLVQResumePubSub,
                                    @Nullable Consumer<Map<String, String>> standardQueryParameterCustomizer,
                                    @Nullable CamelMessageCustomizer camelMessageCustomizer) {
        this.destination = destination;
        this.group = group;
        this.extendedConsumerProperties = extendedConsumerProperties;
        this.camelRouteInfo = camelRouteInfo;
        this.camelErrorRouteInfo = camelErrorRouteInfo;
        this.solaceLvqResumeStrategyConfiguration = solaceLvqResumeStrategyConfiguration;
        this.camelEndpointUriProvider = camelEndpointUriProvider;
        this.standardQueryParameterCustomizer = standardQueryParameterCustomizer;
        this.camelMessageCustomizer = camelMessageCustomizer;
        this.bindingName = extendedConsumerProperties.getBindingName();
        this.solaceLVQResumePubSub = solaceLVQResumePubSub;
        // Gets the whole raw map, custom and standard keys alike; keys that are not custom options
        // are ignored by the parser.
        this.customQueryParams = new CustomConsumerProperties(extendedConsumerProperties.getExtension().getEndpoint().getQueryParameters());
        // Must stay after the assignment of standardQueryParameterCustomizer, which this call
        // reads; if it ran earlier the hook would still be null and would be skipped.
        this.camelStandardQueryParams = camelStandardQueryParams();
    }

    /**
     * Passes no query-parameter customizer, so every non-custom query parameter reaches the
     * endpoint URI unchanged.
     */
    protected BaseConsumerRouteBuilder(String destination, String group,
                                    ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
                                    CamelRouteInfo camelRouteInfo,
                                    CamelRouteInfo camelErrorRouteInfo,
                                    CamelEndpointUriProvider camelEndpointUriProvider,
                                    SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
                                    SolaceLvqPubSub solaceLVQResumePubSub,
                                    @Nullable CamelMessageCustomizer camelMessageCustomizer) {
        this(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo,
             camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub,
             null, camelMessageCustomizer);
    }

    /**
     * Returns this, cast to the caller's subclass type, so calls can be chained; the cast is
     * unchecked, so T must match the builder's real class.
     */
    public <T extends BaseConsumerRouteBuilder> T setRoutePostCompletionCustomizer(BiConsumer<Exchange, String> routePostCompletionCustomizer) {
        this.routePostCompletionCustomizer = routePostCompletionCustomizer;
        return (T) this;
    }

    protected Map<String, String> getQueryParameters() {
        return extendedConsumerProperties.getExtension().getEndpoint().getQueryParameters();
    }

    protected Map<String, String> getCamelStandardQueryParams() {
        // The binding's query params with the custom consumer params removed.
        return this.camelStandardQueryParams;
    }

    /**
     * Builds a Camel file URI with one folder per binding under the default work directory; for
     * example, a default of /tmp/work and binding in-0 give file:/tmp/work/in-0/.
     */
    protected String getLocalWorkDirectory() {
        String defaultLocalWorkDirectory = FileUtils.getDefaultLocalWorkDirectory();
        String localWorkDirectory = String.format("file:%s/%s/", defaultLocalWorkDirectory, bindingName);
        log.info("Local work directory: {}", localWorkDirectory);
        return localWorkDirectory;
    }
    
    /**
     * Uses the map fixed in the constructor, not the binding's current query parameters.
     */
    protected String createEndpointUri() {
        return this.camelEndpointUriProvider.createUri(destination, camelStandardQueryParams);
    }

    /**
     * Returns the same URI as createEndpointUri.
     */
    protected String getSftpEndpointUri() {
        return createEndpointUri();
    }

    /**
     * Adds fileName to a per-file route's local endpoint, so the route reads only the file that
     * the source exchange downloaded, not other files left in the work directory.
     */
    protected String restrictToDownloadedFile(String localFileEndpointUri, Exchange fileSourceExchange) {
        // The produced-file header holds the path the file was written to, and stripPath keeps
        // only the name; for example, /work/in-0/orders.csv becomes orders.csv.
        return camelEndpointUriProvider.createUri(localFileEndpointUri,
            Map.of("fileName", FileUtil.stripPath(fileSourceExchange.getIn().getHeader(Exchange.FILE_NAME_PRODUCED, String.class))));
    }

    /**
     * Keeps only the parameters known to the SFTP endpoint. Unknown keys are removed with a
     * warning rather than rejected, so a misspelled parameter does not stop the route from
     * starting; both matches ignore case.
     */
    private static void restrictToSftpParameters(Map<String, String> camelStandardQP) {
        // Each key is checked against every valid sftp option ignoring case, so userName and
        // username are both kept, while a misspelt key such as fileTyp is dropped and logged.
        camelStandardQP.entrySet().removeIf(entry -> {
            if (ConsumerConstants.validSFTPParams.stream().noneMatch(k -> k.equalsIgnoreCase(entry.getKey()))) {
                LOGGER.warn("Unknown parameter: {}", entry.getKey());
                return true;
            }
            return false;
        });

        // cleanup paths specified by "privateKeyFile" and "knownHostsFile" if they are present
        if (camelStandardQP.containsKey("privateKeyFile")) {
            // This lookup matches only the exact spelling privateKeyFile, even though the filter
            // above ignores case.
            camelStandardQP.compute("privateKeyFile", (k, privateKeyFileUri) ->
                    FileUtils.normalizePath(privateKeyFileUri));
        }

        if (camelStandardQP.containsKey("knownHostsFile")) {
            camelStandardQP.compute("knownHostsFile", (k, knownHostsFileUri) ->
                    FileUtils.normalizePath(knownHostsFileUri));
        }
    }
    
    /**
     * Example: a binding map {fileType=json, username=u} becomes {username=u}; the customizer, if
     * present, may then remove or rewrite more entries.
     */
    private Map<String, String> camelStandardQueryParams() {
        // getQueryParameters() returns the raw map of query params set in the binding
        // contains custom consumer params for the extended consumer properties + standard query params
        Map<String, String> camelStandardQP = new HashMap<>(getQueryParameters());
        // Custom option names match ignoring case, so FILETYPE is removed just as fileType is.
        camelStandardQP.entrySet().removeIf(
                entry -> CustomConsumerProperties.CUSTOM_PARAM_NAMES.stream().anyMatch(k -> k.equalsIgnoreCase(entry.getKey())));

        // Fire the optional hook before the map is frozen into camelStandardQueryParams.
        if (this.standardQueryParameterCustomizer != null) {
            this.standardQueryParameterCustomizer.accept(camelStandardQP);
        }
        return camelStandardQP;
    }
    
    /**
     * When a positive checkpoint exists, sets the file's last offset to 0 so reading starts at the
     * beginning rather than at a stored position; ResumeProcessor reads the same header and skips
     * that many events by count. The CamelFileInitialOffset header is expected on every exchange.
     */
    static class CheckpointRestoringProcessor implements Processor {
        @Override
        public void process(Exchange exchange) throws Exception {
            Resumable resumable = exchange.getMessage().getHeader("CamelFileInitialOffset", Resumable.class);
            Long value = resumable.getLastOffset().getValue(Long.class);
            if (value != null && value > 0) {
                GenericFile file = (GenericFile) exchange.getIn().getBody();
                file.updateLastOffsetValue(0L);
            }
        }
    }
    
    /**
     * Counters are per processor instance; each per-file route makes its own, for one file.
     */
    static class ResumeProcessor implements Processor {
        // Thread-safe counters of processed events and the restored offset
        private final AtomicLong eventCounter = new AtomicLong(0);
        /**
         * Zero means no checkpoint has been restored; it is set at most once, from the first
         * exchange that carries a positive offset.
         */
        private final AtomicLong lastEventOffset = new AtomicLong(0);
        private final String bindingName;
        /**
         * When null, offsets are only attached as message headers and never pushed to a strategy.
         */
        private final @Nullable ResumeStrategy resumeStrategy;

        public ResumeProcessor(String bindingName, @Nullable ResumeStrategy resumeStrategy) {
            this.bindingName = bindingName;
            this.resumeStrategy = resumeStrategy;
        }

        @Override
        public void process(Exchange exchange) throws Exception {
            String filePath = exchange.getMessage().getHeader("CamelFilePath", String.class);
            Resumable resumable = exchange.getMessage().getHeader("CamelFileInitialOffset", Resumable.class);
            Long value = resumable.getLastOffset().getValue(Long.class);
            // Set the last event offset only the first time
            if (value != null && value > 0 && lastEventOffset.get() == 0) {
                lastEventOffset.set(value);
            }

            // Worked example with a restored offset of 3: events one to three find the counter at
            // 0, 1 and 2, below 3, and are stopped; the fourth finds 3, takes the else branch and
            // is tagged with offset 4.
            if (lastEventOffset.get() > 0 && eventCounter.get() < lastEventOffset.get()) {
                // Already processed event: count it and set routeStop so the exchange does not go through the whole route.
                eventCounter.incrementAndGet();
                exchange.setRouteStop(true);
            } else {
                // New event: count it and attach the resume offset to the message.
                eventCounter.incrementAndGet();
                // The key pairs the binding name with the file path of this event.
                final ResumeKey key = new ResumeKey(bindingName, filePath);
                // The header holds a snapshot, so later events counted before this one is
                // committed do not change its offset.
                exchange.getMessage().setHeader("CamelOffset", Resumables.of(key, new AtomicLong(eventCounter.get())));
                // Only the first counted event updates the resume strategy directly.
                if (eventCounter.get() <= 1 && resumeStrategy != null) {
                    // The counter is at most 1 only when no offset was restored, because a
                    // restored offset n makes the first kept event count n + 1; the strategy
                    // receives eventCounter itself, not a new AtomicLong as the header does.
                    resumeStrategy.updateLastOffset(Resumables.of(key, eventCounter));
                }
            }
        }
    }

    // Stops the route for files whose size reaches the configured maximum
    static class FileSizeProcessor implements Processor {
        private static final Logger log = LoggerFactory.getLogger(FileSizeProcessor.class);
        /**
         * A file whose length equals this value already counts as too large.
         */
        private final long maxFileSizeInBytes;
        
        public FileSizeProcessor(long maxFileSizeInBytes) {
            this.maxFileSizeInBytes = maxFileSizeInBytes;
        }
        
        @Override
        public void process(Exchange exchange) throws Exception {
            String fileName = exchange.getIn().getHeader("CamelFileName", String.class);
            Long fileSize = exchange.getIn().getHeader("CamelFileLength", Long.class);

            // The comparison is >=, so with a maximum of 2097152 a file of exactly 2097152 bytes
            // is stopped; a missing CamelFileLength header lets the file through.
            boolean exceedsLimit = fileSize != null && fileSize >= maxFileSizeInBytes;
            if (exceedsLimit) {
                log.warn("File: {}, Size: {}, exceeds maxFileSize {}.", fileName, fileSize, maxFileSizeInBytes);
                // The latch is counted down before the route stops, so anything that awaits the
                // synchronizer header of this exchange returns at once instead of blocking.
                CountDownLatch synchronizer = new CountDownLatch(1);
                exchange.getIn().setHeader(SYNCHRONIZER_HEADER,  synchronizer);
                synchronizer.countDown();
                exchange.setRouteStop(true);
            }
        }
    }

    /**
     * True for a String or any of the eight primitive wrapper types; false for null and for every
     * other type, arrays of primitives included.
     */
    static boolean isPrimitiveOrString(Object obj) {
        if (obj == null) return false;
        return  obj instanceof String ||
                obj instanceof Boolean ||
                obj instanceof Character ||
                obj instanceof Byte ||
                obj instanceof Short ||
                obj instanceof Integer ||
                obj instanceof Long ||
                obj instanceof Float ||
                obj instanceof Double;
    }

}
