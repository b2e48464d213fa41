/*
 * Chooses the consumer route builder for a file-storage destination. configureRoute reads the
 * endpoint query parameters, requires a fileType, and checks that the destination uses this
 * builder's URI prefix. It then returns a delimited, JSON or XML file route builder, passing
 * through the checkpoint configuration, the customizers and the post-completion hook. The hook is
 * read when configureRoute runs, so setRoutePostCompletionCustomizer must be called first for it
 * to reach the returned builder.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

public class FileStorageConsumerRouteBuilder implements ConsumerRouteBuilder {

  private final SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration;
  private final SolaceLvqPubSub solaceLVQResumePubSub;
  private final Consumer<Map<String, String>> standardQueryParameterCustomizer;
  private final CamelMessageCustomizer camelMessageCustomizer;
  private final String uriComponentPrefix;
  /**
   * Not final and not set by any constructor; it stays null unless the setter is called, and null
   * is then passed to whichever builder is created.
   */
  private BiConsumer<Exchange, String> routePostCompletionCustomizer;

  public FileStorageConsumerRouteBuilder(
      SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
      SolaceLvqPubSub solaceLVQResumePubSub,
      String uriComponentPrefix
  ) {
    // Both customizers stay null, and the created route builders receive these nulls.
    this(solaceLvqResumeStrategyConfiguration,
        solaceLVQResumePubSub,
        null,
        null,
        uriComponentPrefix
    );
  }

  public FileStorageConsumerRouteBuilder(
      SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
      SolaceLvqPubSub solaceLVQResumePubSub,
      Consumer<Map<String, String>> standardQueryParameterCustomizer,
      CamelMessageCustomizer camelMessageCustomizer,
      String uriComponentPrefix
  ) {
    // These checks run only when the JVM has assertions enabled; otherwise null values are stored
    // as given.
    assert solaceLvqResumeStrategyConfiguration != null;
    assert solaceLVQResumePubSub != null;

    this.solaceLvqResumeStrategyConfiguration = solaceLvqResumeStrategyConfiguration;
    this.solaceLVQResumePubSub = solaceLVQResumePubSub;
    this.standardQueryParameterCustomizer = standardQueryParameterCustomizer;
    this.camelMessageCustomizer = camelMessageCustomizer;
    this.uriComponentPrefix = uriComponentPrefix;
  }

  @Override
  public RouteBuilder configureRoute(
      String destination,
      String group,
      ExtendedConsumerProperties<CamelConsumerProperties> properties,
      CamelRouteInfo camelRouteInfo,
      CamelRouteInfo camelErrorRouteInfo,
      CamelEndpointUriProvider camelEndpointUriProvider
  ) {
    Map<String, String> queryParameters = properties.getExtension()
        .getEndpoint()
        .getQueryParameters();

    // fileType is read from the endpoint query parameters through this wrapper.
    CustomConsumerProperties customQueryParams = new CustomConsumerProperties(queryParameters);

    // Required Parameters
    String fileType = customQueryParams.getFileType();
    Objects.requireNonNull(fileType, "fileType must be specified");

    // Only the destination is lower-cased and trimmed; the prefix is used as given. Example: with
    // prefix s3, the destination " S3:bucket" becomes s3:bucket and matches.
    boolean isMatching = destination.toLowerCase().trim().startsWith(this.uriComponentPrefix + ":");
    if (!isMatching) {
      throw new IllegalArgumentException("Unsupported destination: " + destination);
    }

    // Matched case-insensitively, so Delimited and DELIMITED both select the delimited builder;
    // the branches pass identical arguments and differ only in the class built.
    switch (fileType.toLowerCase()) {
      case "delimited":
        return new DelimitedFileConsumerRouteBuilder(
            destination,
            group,
            properties,
            camelRouteInfo,
            camelErrorRouteInfo,
            camelEndpointUriProvider,
            solaceLvqResumeStrategyConfiguration,
            solaceLVQResumePubSub,
            standardQueryParameterCustomizer,
            camelMessageCustomizer
        ).setRoutePostCompletionCustomizer(routePostCompletionCustomizer);
      case "json":
        return new JsonFileConsumerRouteBuilder(
            destination,
            group,
            properties,
            camelRouteInfo,
            camelErrorRouteInfo,
            camelEndpointUriProvider,
            solaceLvqResumeStrategyConfiguration,
            solaceLVQResumePubSub,
            standardQueryParameterCustomizer,
            camelMessageCustomizer
        ).setRoutePostCompletionCustomizer(routePostCompletionCustomizer);
      case "xml":
        return new XMLFileConsumerRouteBuilder(
            destination,
            group,
            properties,
            camelRouteInfo,
            camelErrorRouteInfo,
            camelEndpointUriProvider,
            solaceLvqResumeStrategyConfiguration,
            solaceLVQResumePubSub,
            standardQueryParameterCustomizer,
            camelMessageCustomizer
        ).setRoutePostCompletionCustomizer(routePostCompletionCustomizer);
      default:
        throw new IllegalArgumentException("Unsupported file type: " + fileType);
    }
  }

  /**
   * Fluent setter; it affects only builders created by later configureRoute calls.
   */
  public FileStorageConsumerRouteBuilder setRoutePostCompletionCustomizer(
      BiConsumer<Exchange, String> routePostCompletionCustomizer) {
    this.routePostCompletionCustomizer = routePostCompletionCustomizer;
    return this;
  }
}
