/*
 * Picks the SFTP consumer route builder for a binding from the fileType endpoint query parameter.
 * It parses the binding's query parameters into CustomConsumerProperties, requires an SFTP
 * destination, and then creates a new delimited, JSON or XML route builder. Each of these receives
 * every argument plus the two Solace LVQ resume collaborators this instance was constructed with.
 * No per-binding state is kept here, so one instance can configure routes for several bindings.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.Map;
import java.util.Objects;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * This class is responsible for creating SFTP consumer route builder.
 * It handles different file types such as delimited, JSON, and XML for SFTP.
 */
public class SFtpConsumerRouteBuilder implements ConsumerRouteBuilder {

    /**
     * Passed unchanged to every file-type builder this instance creates, so all of its routes
     * share these two objects.
     */
    private final SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration;

    private final SolaceLvqPubSub solaceLVQResumePubSub;


    public SFtpConsumerRouteBuilder(
            SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
            SolaceLvqPubSub solaceLVQResumePubSub
    ) {
        this.solaceLvqResumeStrategyConfiguration = solaceLvqResumeStrategyConfiguration;
        this.solaceLVQResumePubSub = solaceLVQResumePubSub;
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
        Map<String, String> queryParameters = properties.getExtension().getEndpoint().getQueryParameters();
        CustomConsumerProperties customQueryParams = new CustomConsumerProperties(queryParameters);
        String fileType = customQueryParams.getFileType();

        // Runs before the destination check, so a non-SFTP destination with no fileType fails with
        // a NullPointerException carrying this message rather than an IllegalArgumentException.
        Objects.requireNonNull(fileType, "fileType must be specified");

        boolean isSFtp = destination.toLowerCase().trim().startsWith("sftp:");

        if (!isSFtp) {
            throw new IllegalArgumentException("Unsupported destination: " + destination);
        }

        // The file type is matched ignoring case, so "Json" selects the JSON builder; any value
        // outside the three cases throws IllegalArgumentException.
        return switch (fileType.toLowerCase()) {
            case "delimited" -> new SFtpDelimitedFileConsumerRouteBuilder(destination, group, properties,
                    camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration,
                    solaceLVQResumePubSub);
            case "json" -> new SFtpJsonFileConsumerRouteBuilder(destination, group, properties,
                    camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration,
                    solaceLVQResumePubSub);
            case "xml" -> new SFtpXMLFileConsumerRouteBuilder(destination, group, properties,
                    camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration,
                    solaceLVQResumePubSub);
            default -> throw new IllegalArgumentException("Unsupported file type: " + fileType);
        };
    }
}
