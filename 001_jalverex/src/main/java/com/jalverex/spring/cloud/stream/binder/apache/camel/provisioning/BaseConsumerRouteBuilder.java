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

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.GenericFile;
import org.apache.camel.resume.Resumable;
import org.apache.camel.resume.ResumeStrategy;
import org.apache.camel.support.resume.Resumables;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * Base for file consumer routes; the constructor derives the SFTP query parameters once, so later
 * changes to the endpoint's query map are not reflected in getStpEndpointUri.
 */
public abstract class BaseConsumerRouteBuilder extends RouteBuilder {

    protected final String destination;

    protected final String group;

    protected final ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties;

    protected final SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration;

    protected final CamelRouteInfo camelRouteInfo;

    protected final CamelRouteInfo camelErrorRouteInfo;

    protected final CamelEndpointUriProvider camelEndpointUriProvider;

    protected final String bindingName;

    protected final SolaceLvqPubSub solaceLVQResumePubSub;

    protected final CustomConsumerProperties customQueryParams;

    private final Map<String, String> camelStandardQueryParams;

    protected static final String PROCESSING_ROUTE_ID_PATTERN = "file-processing-route-%s";

    protected static final String SYNCHRONIZER_HEADER = "synchronizer";

    protected BaseConsumerRouteBuilder(
            String destination,
            String group,
            ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
            CamelRouteInfo camelRouteInfo,
            CamelRouteInfo camelErrorRouteInfo,
            CamelEndpointUriProvider camelEndpointUriProvider,
            SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
            SolaceLvqPubSub solaceLVQResumePubSub) {

        this.destination = destination;
        this.group = group;
        this.extendedConsumerProperties = extendedConsumerProperties;
        this.camelRouteInfo = camelRouteInfo;
        this.camelErrorRouteInfo = camelErrorRouteInfo;
        this.solaceLvqResumeStrategyConfiguration = solaceLvqResumeStrategyConfiguration;
        this.camelEndpointUriProvider = camelEndpointUriProvider;
        this.bindingName = extendedConsumerProperties.getBindingName();
        this.solaceLVQResumePubSub = solaceLVQResumePubSub;
        this.customQueryParams = new CustomConsumerProperties(
                extendedConsumerProperties.getExtension().getEndpoint().getQueryParameters());
        // Must run after extendedConsumerProperties is assigned, since camelStandardQueryParams()
        // reads the query map through it.
        this.camelStandardQueryParams = this.camelStandardQueryParams();
    }

    protected Map<String, String> getQueryParameters() {
        return extendedConsumerProperties.getExtension().getEndpoint().getQueryParameters();
    }

    protected Map<String, String> getCamelStandardQueryParams() {
        return this.camelStandardQueryParams;
    }

    protected String getLocalWorkDirectory() {
        String defaultLocalWorkDirectory = FileUtils.getDefaultLocalWorkDirectory();
        // Each binding gets its own subdirectory under the default work directory, so two bindings
        // never share local files.
        String localWorkDirectory = String.format("file:%s/%s/", defaultLocalWorkDirectory, bindingName);
        log.info("Local work directory: {}", localWorkDirectory);
        return localWorkDirectory;
    }

    protected String getStpEndpointUri() {
        return camelEndpointUriProvider.createUri(this.destination, this.camelStandardQueryParams);
    }

    /**
     * Builds the parameter set passed to the SFTP endpoint: custom keys are dropped first, then
     * anything not in validSFTPParams. Both matches ignore case, e.g. "FileType" is removed as a
     * custom key.
     */
    private Map<String, String> camelStandardQueryParams() {
        Map<String, String> camelStandardQP = new HashMap<>(this.getQueryParameters());

        // Remove custom parameters from the query parameters map
        camelStandardQP.entrySet().removeIf(entry -> CustomConsumerProperties.CUSTOM_PARAM_NAMES.stream()
                .anyMatch(k -> k.equalsIgnoreCase(entry.getKey())));

        // Keep only the parameters that are valid for the SFTP endpoint
        camelStandardQP.entrySet().removeIf(entry -> {
            // Unknown keys are removed with a warning rather than rejected, so a misspelled
            // parameter does not stop the route from starting.
            if (ConsumerConstants.validSFTPParams.stream().noneMatch(k -> k.equalsIgnoreCase(entry.getKey()))) {
                log.warn("Unknown parameter: {}", entry.getKey());
                return true;
            }
            return false;
        });

        // cleanup paths specified by "privateKeyFile" and "knownHostsFile" if they are present
        if (camelStandardQP.containsKey("privateKeyFile")) {
            // containsKey and compute use the exact key, so "PrivateKeyFile" survives the filter
            // above but is not normalized here.
            camelStandardQP.compute("privateKeyFile", (k, privateKeyFileUri) ->
                    FileUtils.normalizePath(privateKeyFileUri));
        }

        if (camelStandardQP.containsKey("knownHostsFile")) {
            camelStandardQP.compute("knownHostsFile", (k, knownHostsFileUri) ->
                    FileUtils.normalizePath(knownHostsFileUri));
        }
        return camelStandardQP;
    }

    // Resets the file's last offset to zero when a positive initial offset was restored
    static class CheckpointRestoringProcessor implements Processor {
        @Override
        public void process(Exchange exchange) throws Exception {
            // Requires the CamelFileInitialOffset header to be set; a missing header or offset
            // value throws here.
            Resumable resumable = exchange.getMessage().getHeader("CamelFileInitialOffset", Resumable.class);
            Long value = (resumable.getLastOffset().getValue(Long.class));
            // Any positive restored offset rewinds the file to byte 0, so the file is read from
            // the start and records are skipped by count in ResumeProcessor rather than by byte
            // position.
            if (value > 0) {
                GenericFile file = (GenericFile) exchange.getIn().getBody();
                file.updateLastOffsetValue(0L);
            }
        }
    }

    /**
     * Replays a file after a restart by counting events: the first N exchanges are stopped, where
     * N is the restored offset, and later ones are numbered from N+1.
     */
    static class ResumeProcessor implements Processor {

        /**
         * The counters live for the life of the processor, not per file, so one instance assumes
         * one file stream at a time.
         */
        private final AtomicLong eventCounter = new AtomicLong(0);

        private final AtomicLong lastEventOffset = new AtomicLong(0);

        private final String bindingName;

        private final @Nullable ResumeStrategy resumeStrategy;


        public ResumeProcessor(String bindingName, @Nullable ResumeStrategy resumeStrategy) {
            this.bindingName = bindingName;
            this.resumeStrategy = resumeStrategy;
        }

        @Override
        public void process(Exchange exchange) throws Exception {

            String filePath = exchange.getMessage().getHeader(Exchange.FILE_PATH, String.class);
            Resumable resumable = exchange.getMessage().getHeader("CamelFileInitialOffset", Resumable.class);
            Long value = (resumable.getLastOffset().getValue(Long.class));

            // The restored offset is taken only while lastEventOffset is still 0, so a later
            // file's header cannot move an active resume point.
            if (value != null && value > 0 && lastEventOffset.get() == 0) {
                lastEventOffset.set(value);
            }

            // Example: restored offset 5 stops exchanges 1 to 5; the sixth is passed on with
            // offset 6.
            if (lastEventOffset.get() > 0 && eventCounter.get() < lastEventOffset.get()) {
                // Skip the exchange if the resume offset is greater than the current event offset and the event counter
                // is less than the resume offset
                eventCounter.incrementAndGet();
                // Stopping the route drops this exchange without error, so skipped events are not
                // sent again.
                exchange.setRouteStop(true);
            } else {
                eventCounter.incrementAndGet();
                ResumeKey key = new ResumeKey(bindingName, filePath);
                // The header holds the shared AtomicLong itself, not a snapshot of its value.
                exchange.getMessage().setHeader(Exchange.OFFSET, Resumables.of(key, eventCounter));
                // Only the first event of a fresh run stores an offset directly; later offsets are
                // carried by the Exchange.OFFSET header.
                if (eventCounter.get() <= 1 && resumeStrategy != null) {
                    this.resumeStrategy.updateLastOffset(Resumables.of(key, eventCounter));
                }
            }
        }
    }

    /**
     * Stops any exchange whose file length is at or above the limit; a file of exactly
     * maxFileSizeInBytes is rejected too.
     */
    static class FileSizeProcessor implements Processor {

        private static final Logger log = LoggerFactory.getLogger(FileSizeProcessor.class);

        private final long maxFileSizeInBytes;

        public FileSizeProcessor(long maxFileSizeInBytes) {
            this.maxFileSizeInBytes = maxFileSizeInBytes;
        }

        @Override
        public void process(Exchange exchange) throws Exception {
            String fileName = exchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
            Long fileSize = exchange.getIn().getHeader(Exchange.FILE_LENGTH, Long.class);

            // A missing FILE_LENGTH header lets the file through.
            boolean exceedsLimit = fileSize != null && fileSize >= maxFileSizeInBytes;

            if (exceedsLimit) {
                log.warn("File: {}, Size: {}, exceeds maxFileSize {}.", fileName, fileSize, maxFileSizeInBytes);
                // The latch is counted down at once, so anything waiting on the synchronizer
                // header is released without blocking.
                CountDownLatch synchronizer = new CountDownLatch(1);
                exchange.getIn().setHeader(SYNCHRONIZER_HEADER, synchronizer);
                synchronizer.countDown();
                exchange.setRouteStop(true);
            }
        }
    }
}
