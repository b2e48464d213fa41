/*
 * Builds a two-stage Camel consumer for delimited text files. The main route, started manually,
 * downloads each file from the source endpoint into a local work directory. It then adds and
 * starts a separate route for that file, named after it. That route splits the local copy into
 * events on the event delimiter, drops a header line when configured, checkpoints each event
 * through the shared resume strategy, converts it to text, JSON or bytes, and sends it to the
 * binding's direct endpoint. A one-count latch, stored as a header, makes the main exchange wait
 * until the per-file route completes, and the main route's completion hook then stops and removes
 * that route. A per-file map carries header names from the filter to the JSON converter, and a
 * route-wide map carries the source file's headers into every event.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategy;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.connector.filestorage.CamelFileStorageConsumerBindingInterceptor;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Predicate;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.engine.AbstractCamelContext;
import org.apache.camel.resume.ResumeStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

public class DelimitedFileConsumerRouteBuilder extends BaseConsumerRouteBuilder {
  public DelimitedFileConsumerRouteBuilder(
      String destination,
      String group,
      ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
      CamelRouteInfo camelRouteInfo,
      CamelRouteInfo camelErrorRouteInfo,
      CamelEndpointUriProvider camelEndpointUriProvider,
      SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
      SolaceLvqPubSub
      solaceLVQResumePubSub,
      Consumer<Map<String, String>> standardQueryParameterCustomizer,
      CamelMessageCustomizer camelMessageCustomizer
  ) {
    super(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo,
        camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub,
        standardQueryParameterCustomizer, camelMessageCustomizer);
  }

  /**
   * Leaves the query-parameter customizer and the message customizer null; configure checks the
   * message customizer for null before it uses it.
   */
  public DelimitedFileConsumerRouteBuilder(
      String destination,
      String group,
      ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
      CamelRouteInfo camelRouteInfo,
      CamelRouteInfo camelErrorRouteInfo,
      CamelEndpointUriProvider camelEndpointUriProvider,
      SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
      SolaceLvqPubSub
      solaceLVQResumePubSub
  ) {
    this(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo,
        camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub, null, null);
  }


  @Override
  public void configure() throws Exception {
    // Read while the routes are being built, so a missing delimiter fails configuration before any
    // file is consumed.
    String eventDelimiter = this.customQueryParams.getEventDelimiter();

    // Required Parameters
    Objects.requireNonNull(eventDelimiter, "eventDelimiter must be specified");

    // Created once per configure call and built with bindingName, so every per-file route of this
    // binding checkpoints through the same strategy instance.
    ResumeStrategy resumeStrategy = new SolaceLvqResumeStrategy(
        solaceLvqResumeStrategyConfiguration,
        solaceLVQResumePubSub,
        bindingName
    );

    // A single map shared by every exchange of this route; it holds the headers of the file
    // being processed, cleared when the next file is downloaded.
    Map<String, Object> originalSourceHeaders = new HashMap<>();

    String localWorkDirectory = super.getLocalWorkDirectory();
    // Computed once and captured by the lambdas below; the completion hook also passes this URI to
    // routePostCompletionCustomizer.
    String sourceEndpointUri = super.createEndpointUri();

    // @formatter:off
    from(sourceEndpointUri)
        .routeId(camelRouteInfo.routeId())
        .autoStartup(false)
        .log(LoggingLevel.INFO, "Downloading file ${file:name}")
        .onCompletion()
          .process(exchange -> {

            // The latch header exists only once the per-file route has started; waiting on it
            // keeps that route from being stopped mid-file, and await returns at once if the count
            // is already zero.
            CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
            if (synchronizer != null) {
              synchronizer.await();
            }

            if (super.routePostCompletionCustomizer != null) {
              super.routePostCompletionCustomizer.accept(exchange, sourceEndpointUri);
            }

            String fileName = exchange.getIn().getHeader("CamelFileName", String.class);
            String routeId = String.format("file-processing-route-%s", fileName);

            // Rebuilds the per-file route id from the same file name; the route is stopped first
            // because Camel removes only stopped routes.
            getCamelContext().getRouteController().stopRoute(routeId);

            CamelContext camelContext = getCamelContext();
            // Removal happens only for an AbstractCamelContext, and with any other context the
            // per-file route stays registered but stopped. Removing it lets a later file with the
            // same name register a route under the same id.
            if (camelContext instanceof AbstractCamelContext abstractCamelContext) {
              abstractCamelContext.removeRoute(routeId);
            }
          })
        .end()
        .process(exchange -> {
          // Runs before the size check, the copy to the work directory and the header capture
          // below.
          if (camelMessageCustomizer != null) {
            camelMessageCustomizer.customize(exchange.getIn());
          }
        })
        .process(new FileSizeProcessor(this.customQueryParams.getMaxFileSize()))
        .to(localWorkDirectory)
        .log(LoggingLevel.INFO, "Downloaded file ${file:name}")
        .end()
        .process(fileSourceExchange -> {

          // One count, released by the per-file route's own completion hook; both the next
          // processor and the main route's completion hook wait on it.
          CountDownLatch synchronizer = new CountDownLatch(1);
          originalSourceHeaders.clear();
          originalSourceHeaders.putAll(fileSourceExchange.getIn().getHeaders());
          // Path and modification time of the source file, captured here so each event can carry
          // them instead of the values for the local copy.
          String filePath = fileSourceExchange.getIn().getHeader("CamelFileAbsolutePath", String.class);
          Long lastModified = fileSourceExchange.getIn().getHeader("CamelFileLastModified", Long.class);
          String fileName = fileSourceExchange.getIn().getHeader("CamelFileName", String.class);
          String routeId = String.format("file-processing-route-%s", fileName);

          log.info("Processing file: {}", fileName);

          // delete=true removes the local copy once consumed; fileName keeps this per-file route
          // to the current file, not to other files left under the work directory.
          String localFileEndpointUri = restrictToDownloadedFile(localWorkDirectory + "?delete=true&includeHiddenFiles=false&recursive=true&initialDelay=10&delay=10000", fileSourceExchange);
          // New for each file: FileHeaderFilter stores the header line's field names here under
          // the file name, and DelimitedToJsonConverter reads them back when paramNames is empty.
          final Map<String, String[]> fileHeadersCache = new HashMap<>();

          // Built before the route is added, so a missing paramNames or paramDelimiter throws
          // here, and no per-file route or latch header is created.
          DelimitedEventsProcessor delimitedEventsProcessor = new DelimitedEventsProcessor(this.customQueryParams, fileHeadersCache);
          getCamelContext().addRoutes(new RouteBuilder() {
            @Override
            public void configure() throws Exception {

              // Scoped to the per-file route. handled(false) lets the error propagate, and the
              // handler also marks the waiting source exchange as failed and rollback-only, so the
              // failure shows on the main route's exchange too.
              onException(Throwable.class)
                  .handled(false)
                  .process(exchange -> {
                    Exception ex = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
                    log.error("Error Processing File: {} > {}", fileName, ex.getMessage());
                    fileSourceExchange.setException(ex);
                    fileSourceExchange.setRollbackOnly(true);
                  });

              // Declared with autoStartup(false) and started explicitly once addRoutes returns.
              // Each token of the streamed split becomes its own exchange with a SPLIT_INDEX,
              // which the header filter relies on.
              from(localFileEndpointUri)
                  .routeId(routeId)
                  .autoStartup(false)
                  .onCompletion()
                    .process(exchange -> synchronizer.countDown())
                  .end()

                  // Recover from previous checkpoint
                  .process(new CheckpointRestoringProcessor())

                  // Split into individual lines
                  .split(body().tokenize(eventDelimiter))
                  .streaming()
                  .stopOnException(DelimitedFileConsumerRouteBuilder.this.customQueryParams.isStopOnException())
                  .streaming()

                  // Filter Out Header Lines
                  .filter(new FileHeaderFilter(
                      DelimitedFileConsumerRouteBuilder.this.customQueryParams,
                      fileHeadersCache
                  ))

                  // Checkpoint the Individual Lines
                  .resumable()
                  .intermittent(true)
                  .resumeStrategy(resumeStrategy)
                  .process(new ResumeProcessor(bindingName, resumeStrategy))

                  // Canonicalise the Event Headers and Payload
                  .process(exchange -> {

                    // Restore Camel Headers
                    exchange.getIn().setHeader("CamelFileAbsolutePath", filePath);
                    // The split exchanges come from the local copy, so both file headers are
                    // overwritten with the values captured from the source exchange.
                    exchange.getIn().setHeader("CamelFileLastModified", lastModified);

                    // Runs after the header filter, so the header line is never converted; for
                    // JSON output the header names for this file are already cached by then.
                    delimitedEventsProcessor.process(exchange);
                  })

                  // Restore Custom Headers
                  .process(exchange -> {
                    // Copies only keys that start with Camel and hold primitive or String values.
                    // Example: a snake-case key camel_file_name becomes scst_file_name, because
                    // substring(6) drops the six characters of camel_.
                    originalSourceHeaders.forEach((String k, Object v) -> {
                      if (k != null && isPrimitiveOrString(v) && k.startsWith("Camel")) {

                        String snakeCase = CamelFileStorageConsumerBindingInterceptor
                            .convertToSnakeCase(k);

                        if (snakeCase.startsWith("camel_")) {
                          String scstKey = "scst_" + snakeCase.substring(6); // replace 'camel_' with 'scst_'
                          exchange.getIn().setHeader(scstKey, v);
                        }
                      }
                    });
                  })

                  // Send to Output Channel
                  .to(camelRouteInfo.directEndpointUri())

              .end();

        }});
        // Starts only after addRoutes succeeds; the per-file route consumes the local copy on its
        // own consumer thread while this exchange moves on to the wait below.
        getCamelContext().getRouteController().startRoute(routeId);
        // Set only once the per-file route that counts the latch down runs, so a failure above
        // leaves nothing for the completion hook to wait for.
        fileSourceExchange.getIn().setHeader("synchronizer", synchronizer);
        })
        .process(exchange -> {
          // Holds this source exchange until every line of the file has gone through the per-file
          // route; if the header was never set, nothing is waited for.
          CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
          if (synchronizer != null) {
            synchronizer.await();
          }
        });
    // @formatter:on
  }

  /**
   * Predicate over split exchanges. With ignoreHeaderLine off, every line passes.
   */
  static class FileHeaderFilter implements Predicate {
    private final CustomConsumerProperties customQueryParams;
    private final Map<String, String[]> fileHeadersCache;

    public FileHeaderFilter(CustomConsumerProperties customQueryParams, Map<String, String[]> fileHeadersCache) {
      this.customQueryParams = customQueryParams;
      this.fileHeadersCache = fileHeadersCache;
    }

    @Override
    public boolean matches(Exchange exchange) {
      if (customQueryParams.isIgnoreHeaderLine()) {

        Integer lineNumber = exchange.getProperty(Exchange.SPLIT_INDEX, Integer.class);

        // Index 0 is the file's first token and is treated as the header line. Its fields, split
        // on paramDelimiter as a regular expression, are cached under the file name and the line
        // is dropped. Example: id,name with delimiter , caches [id, name].
        if (lineNumber > 0) {
          return true;
        }

        String header = exchange.getIn().getBody(String.class);
        String[] headerNames = header.split(customQueryParams.getParamDelimiter());
        fileHeadersCache.put(exchange.getMessage().getHeader("CamelFileName", String.class), headerNames);

        return false;
      }
      return true;
    }
  }

  /**
   * Converts each event body by payloadFormat, matched case-insensitively: text keeps the string,
   * json maps fields to names, bytes encodes as UTF-8, and any other value fails every event with
   * UnsupportedOperationException.
   */
  static class DelimitedEventsProcessor implements Processor {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final String payloadFormat;
    private final DelimitedToJsonConverter delimitedToJsonConverter;

    public DelimitedEventsProcessor(
        CustomConsumerProperties customQueryParams,
        Map<String, String[]> fileHeadersCache) {
      this.payloadFormat = customQueryParams.getPayloadFormat();
      // An empty paramNames passes this check; the converter then falls back to the header names
      // cached for the file.
      if (customQueryParams.getParamNames() == null || customQueryParams.getParamDelimiter() == null) {
        throw new IllegalArgumentException("paramNames and paramDelimiter must be specified");
      }
      this.delimitedToJsonConverter = new DelimitedToJsonConverter(
          customQueryParams.getParamDelimiter(),
          customQueryParams.getParamNames(),
          fileHeadersCache);
    }

    @Override
    public void process(Exchange exchange) throws Exception {

      String payload = exchange.getIn().getBody(String.class);

      switch (this.payloadFormat.toLowerCase()) {
        case "text":
          // Do nothing
          break;
        case "json":
          String jsonPayload = this.delimitedToJsonConverter.convert(exchange);
          exchange.getIn().setBody(jsonPayload);
          break;
        case "bytes":
          exchange.getIn().setBody(payload.getBytes(StandardCharsets.UTF_8));
          break;
        default:
          throw new UnsupportedOperationException("Unsupported payload format: " + payloadFormat);
      }
    }
  }

  static class DelimitedToJsonConverter {
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String paramDelimiter;
    private final String paramNames;
    private final String[] params;
    private final Map<String, String[]> fileHeadersCache;

    public DelimitedToJsonConverter(String paramDelimiter, String paramNames, Map<String, String[]> fileHeadersCache) {
      this.paramDelimiter = paramDelimiter;
      this.paramNames = paramNames;
      // Split once here. An empty paramNames yields a single empty name, so without a cached
      // header any line with more than one field fails the count check.
      this.params = paramNames.split(paramDelimiter);
      this.fileHeadersCache = fileHeadersCache;
    }

    public String convert(Exchange exchange) {

      String payload = exchange.getIn().getBody(String.class);
      // The limit -1 keeps trailing empty fields, so "1,2," yields three values.
      String[] values = payload.split(paramDelimiter, -1);
      String[] headerNames = this.params;

      // Switches to the cached header only if one exists for this file name; otherwise params
      // stays in use.
      if (this.paramNames == null || this.paramNames.isEmpty()) {
        if (fileHeadersCache.containsKey(exchange.getMessage().getHeader("CamelFileName", String.class))) {
          headerNames = fileHeadersCache.get(exchange.getMessage().getHeader("CamelFileName", String.class));
        }
      }

      Map<String, String> jsonMap = new HashMap<>();
      // The field count must equal the name count exactly; because of the -1 limit, a trailing
      // delimiter adds an empty field that counts.
      if (headerNames.length != values.length) {
        throw new IllegalArgumentException("Number of parameters and values do not match");
      }

      for (int i = 0; i < headerNames.length; i++) {
        jsonMap.put(headerNames[i], values[i]);
      }

      try {
        return objectMapper.writeValueAsString(jsonMap);
      } catch (JsonProcessingException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
