/*
 * Builds the consumer side of an XML file binding. A main route polls the source endpoint, copies
 * each file into a local work directory, and then adds and starts a per-file route that splits the
 * local copy by an XPath expression. Each part is sent to the binding's direct endpoint as XML or,
 * when the payload format is json, as converted JSON. A CountDownLatch in a header makes the main
 * route wait until the per-file route completes. The main route's completion hook then stops and
 * removes that route, while a shared header map copies the source file's Camel headers onto every
 * part as scst_ headers.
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
import org.apache.camel.model.SplitDefinition;
import org.apache.camel.resume.ResumeStrategy;
import org.apache.camel.support.builder.Namespaces;
import org.json.XML;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * All routes here use autoStartup(false); the main route is not started by this class, whereas
 * each per-file route is started right after it is added.
 */
public class XMLFileConsumerRouteBuilder extends BaseConsumerRouteBuilder {

    public XMLFileConsumerRouteBuilder(String destination,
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
     * Passes null for the query-parameter customizer and the message customizer; configure checks
     * the message customizer for null before using it.
     */
    public XMLFileConsumerRouteBuilder(String destination,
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

        String xPath = this.customQueryParams.getXPath();
        // Without an XPath expression configure throws a NullPointerException before defining any
        // route.
        Objects.requireNonNull(xPath, "xPath must be specified");

        // Built once per configure call with the binding name and shared by the resumable step of
        // every per-file route.
        final ResumeStrategy resumeStrategy = new SolaceLvqResumeStrategy(solaceLvqResumeStrategyConfiguration,
                solaceLVQResumePubSub, bindingName);

        // Shared across files; cleared before the headers of each new file are added, so no
        // header of an earlier file persists.
        final Map<String, Object> originalSourceHeaders = new HashMap<>();
        // Computed once, so all files use the same work directory and the post-completion
        // customizer always receives the same source URI.
        final String localWorkDirectory = super.getLocalWorkDirectory();
        final String sourceEndpointUri = super.createEndpointUri();

        from(sourceEndpointUri)
                .routeId(camelRouteInfo.routeId()).autoStartup(false)
                .log(LoggingLevel.INFO, "Downloading file ${file:name}")
                .onCompletion()
                .process(exchange -> {
                    // The last step of the main route already waited on this latch, so here the
                    // wait normally returns at once. A missing header means no per-file route was
                    // started.
                    final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
                    if (synchronizer != null) {
                        synchronizer.await();
                    }

                    // Called before the per-file route is stopped, with the main exchange that may
                    // now hold an exception copied from that route.
                    if (super.routePostCompletionCustomizer != null) {
                        super.routePostCompletionCustomizer.accept(exchange, sourceEndpointUri);
                    }

                    // Derives the same route id the processing step built; for example, file b.xml
                    // maps to file-processing-route-b.xml.
                    final String fileName = exchange.getIn().getHeader("CamelFileName", String.class);
                    final String routeId = String.format("file-processing-route-%s", fileName);
                    getCamelContext().getRouteController().stopRoute(routeId);
                    CamelContext currentContext = getCamelContext();
                    // Only an AbstractCamelContext has the route removed; with any other context
                    // the stopped route keeps its id registered.
                    if (currentContext instanceof AbstractCamelContext) {
                        AbstractCamelContext abstractCamelContext = (AbstractCamelContext) currentContext;
                        abstractCamelContext.removeRoute(routeId);
                    }
                })
                .end()
                .process(exchange -> {
                    // Optional customizer applied before the size processor and the local write.
                    if (camelMessageCustomizer != null) {
                        camelMessageCustomizer.customize(exchange.getIn());
                    }
                })
                .process(new FileSizeProcessor(this.customQueryParams.getMaxFileSize()))
                .to(localWorkDirectory)
                .log(LoggingLevel.INFO, "Downloaded file ${file:name}")
                .end()
                .process(fileSourceExchange -> {
                    // A new single-count latch per file, released by the per-file route's
                    // completion hook on both success and failure.
                    final CountDownLatch synchronizer = new CountDownLatch(1);
                    originalSourceHeaders.clear();
                    // Taken after the local write; the per-file route reads this snapshot for
                    // every part while the main route is blocked.
                    originalSourceHeaders.putAll(fileSourceExchange.getIn().getHeaders());

                    // Kept from the main exchange because the local file consumer sets its own
                    // values for these headers; every part gets these values back.
                    final String filePath = fileSourceExchange.getIn().getHeader("CamelFileAbsolutePath", String.class);
                    final Long lastModified = fileSourceExchange.getIn().getHeader("CamelFileLastModified", Long.class);
                    final String fileName = fileSourceExchange.getIn().getHeader("CamelFileName", String.class);
                    final String routeId = String.format("file-processing-route-%s", fileName);
                    log.info("Processing file: {}", fileName);
                    // The local copy is deleted after consumption, and polling starts 10 ms after
                    // the route is started; fileName keeps the route to this file, not to others
                    // left in the work directory.
                    final String localFileEndpointUri = restrictToDownloadedFile(localWorkDirectory + "?delete=true&includeHiddenFiles=false&recursive=true&initialDelay=10&delay=10000", fileSourceExchange);
                    // Added to the running context once per file; the lambdas inside capture this
                    // file's latch, header values, route id and main exchange.
                    getCamelContext().addRoutes(new RouteBuilder() {
                        @Override
                        public void configure() throws Exception {
                            // The failure stays unhandled on the per-file exchange and is also set
                            // on the main exchange, which is marked rollback-only, so the main
                            // route sees it after its await.
                            onException(Throwable.class)
                                    .handled(false)
                                    .process(exchange -> {
                                        final Exception ex = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
                                        log.error("Error Processing File: {} > {}", fileName, ex.getMessage());
                                        fileSourceExchange.setException(ex);
                                        fileSourceExchange.setRollbackOnly(true);
                                    });
                            final RouteDefinition xmlFileRoute = from(localFileEndpointUri);
                            // Registering the countdown as the completion hook means it runs only
                            // after the whole file exchange, with all split parts, is done.
                            xmlFileRoute
                                    .routeId(routeId).autoStartup(false)
                                    .onCompletion().process(exchange -> synchronizer.countDown())
                                    .end()
                                    .process(new CheckpointRestoringProcessor());

                            SplitDefinition splitDefinition = null;

                            // With / the split uses xpath, giving a single root result. Any other
                            // expression uses xtokenize, which streams matching elements with
                            // prefix ns bound to an empty namespace URI. In both cases
                            // stopOnException decides whether a failing part ends the split.
                            if (!"/".equalsIgnoreCase(xPath)) {
                                splitDefinition = xmlFileRoute.split().xtokenize(xPath, new Namespaces("ns", "")).streaming().stopOnException(customQueryParams.isStopOnException());
                            } else {
                                splitDefinition = xmlFileRoute.split().xpath(xPath).streaming().stopOnException(customQueryParams.isStopOnException());
                            }

                            splitDefinition
                                    .resumable().intermittent(true).resumeStrategy(resumeStrategy)
                                    .process(new ResumeProcessor(bindingName, resumeStrategy))
                                    .process(exchange -> {
                                        // Each part's text is read as a String before the headers
                                        // are reset, so that either branch below can set it as the
                                        // body.
                                        final String xmlElement = exchange.getIn().getBody(String.class);
                                        exchange.getIn().setHeader("CamelFileAbsolutePath", filePath);
                                        exchange.getIn().setHeader("CamelFileLastModified", lastModified);
                                        // The comparison ignores case, so JSON and json both
                                        // convert. If conversion throws, the error is logged and
                                        // the body stays as it came out of the split.
                                        if ("json".equalsIgnoreCase(customQueryParams.getPayloadFormat())) {
                                            try {
                                                final String jsonObject = XML.toJSONObject(xmlElement).toString();
                                                exchange.getIn().setBody(jsonObject);
                                            } catch (Exception e) {
                                                log.error("Error converting XML to JSON", e);
                                            }
                                        } else {
                                            exchange.getIn().setBody(xmlElement);
                                        }
                                    })
                                    .process(exchange -> {
                                        // Copies non-null keys that start with Camel and hold a
                                        // primitive or String value. A snake-case form beginning
                                        // with camel_ loses those six characters, so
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
                        }
                    });
                    // Started explicitly because the route was added with autoStartup(false); its
                    // consumer then polls while this thread continues to the await below.
                    getCamelContext().getRouteController().startRoute(routeId);
                    // Set only once the per-file route that counts the latch down runs, so a
                    // failure above leaves nothing for the completion hook to wait for.
                    fileSourceExchange.getIn().setHeader("synchronizer", synchronizer);
                })
                .process(exchange -> {
                    // Keeps the main exchange open until the per-file route has finished every
                    // part, so the completion hook above runs only after the local copy is
                    // processed.
                    final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
                    if (synchronizer != null) {
                        synchronizer.await();
                    }
                });
    }
}
