/*
 * Builds the consumer side of a file binding. A main route polls the source endpoint and copies
 * each file into a local work directory. For that one file it then adds and starts a second route,
 * which reads the local copy and sends it to the binding's direct endpoint, either whole or split
 * by a JSON path. A CountDownLatch passed in a header joins the two routes: the main route blocks
 * until the per-file route's completion hook counts the latch down, and the main route's own
 * completion hook then stops and removes the per-file route. A header map shared by both routes
 * carries the source file's Camel headers onto every outgoing message as scst_ headers.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategy;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.connector.filestorage.CamelFileStorageConsumerBindingInterceptor;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.engine.AbstractCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.resume.ResumeStrategy;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * Every route built here is defined with autoStartup(false); nothing in this class starts the main
 * route, while each per-file route is started explicitly right after it is added.
 */
public class JsonFileConsumerRouteBuilder extends BaseConsumerRouteBuilder {

    public JsonFileConsumerRouteBuilder(String destination,
                                        String group,
                                        ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
                                        CamelRouteInfo camelRouteInfo,
                                        CamelRouteInfo camelErrorRouteInfo,
                                        CamelEndpointUriProvider camelEndpointUriProvider,
                                        SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
                                        SolaceLvqPubSub solaceLVQResumePubSub,
                                        Consumer<Map<String, String>> standardQueryParameterCustomizer,
                                        CamelMessageCustomizer camelMessageCustomizer) {
        super(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider,
                solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub, standardQueryParameterCustomizer, camelMessageCustomizer);
    }

    /**
     * Shorter form that passes null for both the query-parameter customizer and the message
     * customizer; configure skips the message-customizer step when it is null.
     */
    public JsonFileConsumerRouteBuilder(String destination,
                                        String group,
                                        ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
                                        CamelRouteInfo camelRouteInfo,
                                        CamelRouteInfo camelErrorRouteInfo,
                                        CamelEndpointUriProvider camelEndpointUriProvider,
                                        SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
                                        SolaceLvqPubSub solaceLVQResumePubSub) {
        this(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider,
                solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub, null, null);
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void configure() {

        // jsonPath is mandatory: without it configure fails with a NullPointerException before any
        // route is defined.
        String jsonPath = this.customQueryParams.getJsonPath();
        Objects.requireNonNull(jsonPath, "jsonPath must be specified");

        // One resume strategy per configure call, built with the binding name and attached to the
        // resumable step of every per-file route this builder creates.
        final ResumeStrategy resumeStrategy = new SolaceLvqResumeStrategy(solaceLvqResumeStrategyConfiguration,
                solaceLVQResumePubSub, bindingName);

        // One map shared by every file this builder handles; it is cleared before the headers of
        // each new file are added, so no key of an earlier file remains.
        final Map<String, Object> originalSourceHeaders = new HashMap<>();
        // Both values are computed once, so every file is copied to the same work directory and
        // the completion hook hands the same source URI to the post-completion customizer.
        final String localWorkDirectory = super.getLocalWorkDirectory();
        final String sourceEndpointUri = super.createEndpointUri();

        // Main route
        from(sourceEndpointUri)
                .routeId(camelRouteInfo.routeId()).autoStartup(false)
                .log(LoggingLevel.INFO, "Downloading file ${file:name}")
                .onCompletion()
                .process(exchange -> {
                    // This hook runs after the main exchange ends, by which time the last step of
                    // the route has already waited on the latch. When the header is missing, no
                    // per-file route was started, so there is nothing to wait for.
                    final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
                    if (synchronizer != null) {
                        synchronizer.await();
                    }

                    // The customizer sees the finished main exchange, including any exception
                    // copied onto it from the per-file route, before that route is stopped.
                    if (super.routePostCompletionCustomizer != null) {
                        super.routePostCompletionCustomizer.accept(exchange, sourceEndpointUri);
                    }

                    // Rebuilds the per-file route id from the same header the processing step
                    // used; for example, a file named a.json gives file-processing-route-a.json.
                    final String fileName = exchange.getIn().getHeader("CamelFileName", String.class);
                    final String routeId = String.format("file-processing-route-%s", fileName);
                    getCamelContext().getRouteController().stopRoute(routeId);
                    CamelContext currentContext = getCamelContext();
                    // Removal frees the id for a later file of the same name only when the context
                    // is an AbstractCamelContext; otherwise the route is only stopped and stays
                    // registered.
                    if (currentContext instanceof AbstractCamelContext) {
                        AbstractCamelContext abstractCamelContext = (AbstractCamelContext) currentContext;
                        abstractCamelContext.removeRoute(routeId);
                    }
                })
                .end()
                .process(exchange -> {
                    // Optional hook applied to the downloaded message before the size processor
                    // runs and before the file is written locally.
                    if (camelMessageCustomizer != null) {
                        camelMessageCustomizer.customize(exchange.getIn());
                    }
                })
                .process(new FileSizeProcessor(this.customQueryParams.getMaxFileSize()))
                .to(localWorkDirectory)
                .log(LoggingLevel.INFO, "Downloaded file ${file:name}")
                .end()
                .process(fileSourceExchange -> {
                    // A fresh latch with count 1 per file. The per-file route's completion hook
                    // releases it once, and that hook fires whether the file succeeds or fails.
                    final CountDownLatch synchronizer = new CountDownLatch(1);
                    originalSourceHeaders.clear();
                    // The snapshot is taken after the download step, and the per-file route reads
                    // it for every message it sends while the main route waits.
                    originalSourceHeaders.putAll(fileSourceExchange.getIn().getHeaders());

                    // The source path and modification time are captured here because the per-file
                    // route's own file consumer sets these headers for the local copy; they are
                    // written back onto every outgoing message.
                    final String filePath = fileSourceExchange.getIn().getHeader("CamelFileAbsolutePath", String.class);
                    final Long lastModified = fileSourceExchange.getIn().getHeader("CamelFileLastModified", Long.class);
                    final String fileName = fileSourceExchange.getIn().getHeader("CamelFileName", String.class);
                    final String routeId = String.format("file-processing-route-%s", fileName);
                    log.info("Processing file: {}", fileName);
                    // delete=true removes the local copy once it has been consumed; the 10 ms
                    // initial delay makes the first poll run soon after the route is started;
                    // fileName keeps the route to this file, not to others left in the work directory.
                    final String localFileEndpointUri = restrictToDownloadedFile(localWorkDirectory + "?delete=true&includeHiddenFiles=false&recursive=true&initialDelay=10&delay=10000", fileSourceExchange);
                    // The nested builder is added to the running context from inside the main
                    // route, once per file, and its lambdas capture this file's latch, names,
                    // header values and main exchange.
                    getCamelContext().addRoutes(new RouteBuilder() {
                        @Override
                        public void configure() throws Exception {
                            // handled(false) leaves the failure on the per-file exchange. Copying
                            // the failure onto the main exchange and marking that exchange
                            // rollback-only makes the download exchange carry the failure too once
                            // its await returns.
                            onException(Throwable.class)
                                    .handled(false)
                                    .process(exchange -> {
                                        final Exception ex = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
                                        log.error("Error Processing File: {} > {}", fileName, ex.getMessage());
                                        fileSourceExchange.setException(ex);
                                        fileSourceExchange.setRollbackOnly(true);
                                    });
                            final RouteDefinition jsonFileRoute = from(localFileEndpointUri);
                            // The countdown is the route's completion hook, so it runs only after
                            // the whole file exchange, with every split part, has finished.
                            jsonFileRoute
                                    .routeId(routeId).autoStartup(false)
                                    .onCompletion().process(exchange -> synchronizer.countDown())
                                    .end()
                                    .process(new CheckpointRestoringProcessor());

                            // $ is the JSON root. Instead of splitting, the whole file goes out as
                            // one message; any other path is split in streaming mode, each match
                            // written as one JSON string, and stopOnException decides whether a
                            // failing part ends the split.
                            if(!"$".equalsIgnoreCase(jsonPath)) {
                                jsonFileRoute
                                        .split().jsonpathWriteAsString(jsonPath).streaming().stopOnException(customQueryParams.isStopOnException())
                                        .resumable().intermittent(true).resumeStrategy(resumeStrategy)
                                        .process(new ResumeProcessor(bindingName, resumeStrategy))
                                        .process(exchange -> {
                                            exchange.getIn().setHeader("CamelFileAbsolutePath", filePath);
                                            exchange.getIn().setHeader("CamelFileLastModified", lastModified);
                                        })
                                        .process(exchange -> {
                                            // Copies only entries with a non-null key that starts
                                            // with Camel and a primitive or String value. The
                                            // snake-case form must begin with camel_, six
                                            // characters that substring(6) drops, so
                                            // camel_file_name becomes scst_file_name.
                                            originalSourceHeaders.forEach((key, value) -> {
                                                if (key != null && isPrimitiveOrString(value) && key.startsWith("Camel")) {
                                                    final String snakeCase = CamelFileStorageConsumerBindingInterceptor.convertToSnakeCase(key);
                                                    if (snakeCase.startsWith("camel_")) {
                                                        final String scstKey = "scst_" + snakeCase.substring(6);
                                                        exchange.getIn().setHeader(scstKey, value);
                                                    }
                                                }
                                            });
                                        })
                                        .to(camelRouteInfo.directEndpointUri())
                                        .end();
                            }else{
                                jsonFileRoute
                                        .process(exchange -> {
                                            // Reading the body as a String and setting it back
                                            // replaces the file object supplied by the consumer
                                            // with its text, so the resume step and the direct
                                            // endpoint get the whole document as one string.
                                            final String jsonBody = exchange.getIn().getBody(String.class);
                                            exchange.getIn().setBody(jsonBody);
                                        })
                                        .resumable().intermittent(true).resumeStrategy(resumeStrategy)
                                        .process(new ResumeProcessor(bindingName, resumeStrategy))
                                        .process(exchange -> {
                                            exchange.getIn().setHeader("CamelFileAbsolutePath", filePath);
                                            exchange.getIn().setHeader("CamelFileLastModified", lastModified);
                                        })
                                        .process(exchange -> {
                                            originalSourceHeaders.forEach((key, value) -> {
                                                if (key != null && isPrimitiveOrString(value) && key.startsWith("Camel")) {
                                                    final String snakeCase = CamelFileStorageConsumerBindingInterceptor.convertToSnakeCase(key);
                                                    if (snakeCase.startsWith("camel_")) {
                                                        final String scstKey = "scst_" + snakeCase.substring(6);
                                                        exchange.getIn().setHeader(scstKey, value);
                                                    }
                                                }
                                            });
                                        })
                                        .to(camelRouteInfo.directEndpointUri())
                                        .end();
                            }
                        }
                    });
                    // Needed because the route was added with autoStartup(false). Polling then
                    // runs on the route's own consumer while this thread goes on to the await
                    // below.
                    getCamelContext().getRouteController().startRoute(routeId);
                    // Set only once the per-file route that counts the latch down runs, so a
                    // failure above leaves nothing for the completion hook to wait for.
                    fileSourceExchange.getIn().setHeader("synchronizer", synchronizer);
                })
                .process(exchange -> {
                    // Blocks the main route until the per-file route counts the latch down, so the
                    // source exchange, and with it the main completion hook, stays open until the
                    // local copy is fully processed.
                    final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
                    if (synchronizer != null) {
                        synchronizer.await();
                    }
                });
    }
}
