/*
 * Provisions Spring Cloud Stream destinations by registering Camel routes in a shared
 * CamelContext. For each binding it derives a route name and builds route info from it with a
 * terminal/ prefix. Each enabled injected builder then adds its routes, and the built-in default
 * builder is used only when no builders are supplied. Consumers also get a second route info under
 * errorHandler/. One endpoint URI provider is passed to every builder.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.DefaultCamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningException;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

public class CamelProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<CamelConsumerProperties>,ExtendedProducerProperties<CamelProducerProperties>> {

    private final CamelContext camelContext;
    
    /**
     * A null or empty list makes producer provisioning use the default builder.
     */
    private final @Nullable List<ProducerRouteBuilder> producerRouteBuildersList;
    
    /**
     * A null or empty list makes consumer provisioning use the default builder.
     */
    private final @Nullable List<ConsumerRouteBuilder> consumerRouteBuildersList;

    /**
     * It is read at each provisioning call, so replacing it through the setter affects only
     * destinations provisioned afterwards.
     */
    private CamelEndpointUriProvider camelEndpointUriProvider = new DefaultCamelEndpointUriProvider();
    

    private  static final Logger LOGGER = LoggerFactory.getLogger(CamelProvisioningProvider.class);

    /**
     * These prefixes keep main-flow routes apart from error-handler routes that share the same
     * route name.
     */
    private  static final String DE_COMPONENT_TERMINAL_PREFIX = "terminal/";
    private  static final String DE_COMPONENT_ERROR_HANDLER_PREFIX = "errorHandler/";

    private static final String DIRECT_PREFIX = "direct:";

    private final DefaultConsumerRouteBuilder defaultConsumerRouteBuilder = new DefaultConsumerRouteBuilder();
    private final DefaultProducerRouteBuilder defaultProducerRouteBuilder = new DefaultProducerRouteBuilder();

    public CamelProvisioningProvider(CamelContext camelContext, @Nullable List<ProducerRouteBuilder> producerRouteBuildersList, @Nullable List<ConsumerRouteBuilder> consumerRouteBuildersList) {
        this.camelContext = camelContext;
        this.producerRouteBuildersList = producerRouteBuildersList;
        this.consumerRouteBuildersList = consumerRouteBuildersList;
    }

    @Override
    public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<CamelProducerProperties> properties) throws ProvisioningException {
        LOGGER.info("Creating producer destination: '{}'", name);
        String route = createRouteName(name, properties.getBindingName());

        // For route 'orders' this gives 'terminal/orders' and 'direct:terminal/orders'.
        CamelRouteInfo camelRouteInfo = new CamelRouteInfo(DE_COMPONENT_TERMINAL_PREFIX + route,DIRECT_PREFIX + DE_COMPONENT_TERMINAL_PREFIX + route);

        try {
            // Each enabled builder adds its own routes in list order. If every supplied builder is
            // disabled, no route is added and the default builder is not used.
            if (producerRouteBuildersList != null && !producerRouteBuildersList.isEmpty()) {
                for (ProducerRouteBuilder customizer : producerRouteBuildersList) {
                    if(customizer.isEnabled()) {
                        RouteBuilder routeBuilder = customizer.configureRoute(name, properties, camelRouteInfo, camelEndpointUriProvider);
                        camelContext.addRoutes(routeBuilder);
                    }
                }
            } else {
                camelContext.addRoutes(defaultProducerRouteBuilder.configureRoute(name, properties, camelRouteInfo, camelEndpointUriProvider));
            }
        } catch (Exception e) {
            // A failure from any builder or from addRoutes ends provisioning of this destination
            // as a ProvisioningException.
            throw new ProvisioningException("Failed to create Camel Route", e);
        }
        // The destination keeps the name as passed in, not the encoded route name or the binding
        // name.
        return new CamelProducerDestination(name, camelRouteInfo);
    }

    /**
     * Works like producer provisioning, except that builders also receive the consumer group and
     * the error-route info. The group plays no part in the route name.
     */
    @Override
    public ConsumerDestination provisionConsumerDestination(String name,String group, ExtendedConsumerProperties<CamelConsumerProperties> properties) throws ProvisioningException {
        LOGGER.info("Creating consumer destination: '{}'", name);
        String route = createRouteName(name, properties.getBindingName());

        CamelRouteInfo camelRouteInfo = new CamelRouteInfo(DE_COMPONENT_TERMINAL_PREFIX + route,DIRECT_PREFIX + DE_COMPONENT_TERMINAL_PREFIX + route);
        // For route 'orders' this gives 'errorHandler/orders' and 'direct:errorHandler/orders'.
        CamelRouteInfo camelErrorRouteInfo = new CamelRouteInfo(DE_COMPONENT_ERROR_HANDLER_PREFIX + route,DIRECT_PREFIX + DE_COMPONENT_ERROR_HANDLER_PREFIX + route);

        try {
            if (consumerRouteBuildersList != null && !consumerRouteBuildersList.isEmpty()) {
                for (ConsumerRouteBuilder customizer : consumerRouteBuildersList) {
                    if(customizer.isEnabled()) {
                        RouteBuilder routeBuilder = customizer.configureRoute(name,group, properties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider);
                        camelContext.addRoutes(routeBuilder);
                    }
                }
            } else {
                // This default runs only when no builder list was supplied or the list is empty.
                camelContext.addRoutes(defaultConsumerRouteBuilder.configureRoute(name, group,  properties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider));
            }
        } catch (Exception e) {
            throw new ProvisioningException("Failed to create Camel Route", e);
        }

        return new CamelConsumerDestination(name, camelRouteInfo, camelErrorRouteInfo);
    }

    public CamelEndpointUriProvider getCamelEndpointUriProvider() {
        return camelEndpointUriProvider;
    }

    public void setCamelEndpointUriProvider(CamelEndpointUriProvider camelEndpointUriProvider) {
        this.camelEndpointUriProvider = camelEndpointUriProvider;
    }

    /**
     * A non-null binding name is used exactly as given. Otherwise the destination is URL-encoded
     * as UTF-8, so 'my topic/a' becomes 'my+topic%2Fa'.
     */
    private String createRouteName(String destination, @Nullable String bindingName) {

        if (bindingName == null) {
            return URLEncoder.encode(destination, StandardCharsets.UTF_8);
        } else {
            return bindingName;
        }
    }
}
