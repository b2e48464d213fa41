/*
 * Builds the TIBCO EMS JMS connection factory when the TIBCO client library is on the classpath
 * and the connector-id property equals TIBCOEMS. Before construction, the configured Properties
 * are rewritten in place: values whose keys appear in a fixed table are parsed from strings into
 * Integer or Boolean, and an unparseable value fails bean creation with an
 * IllegalArgumentException. The client ID is also exposed as its own string bean.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config.tibcoems;

import com.tibco.tibjms.TibjmsConnectionFactory;

import jakarta.jms.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass(TibjmsConnectionFactory.class)
@ConditionalOnProperty(prefix = "solace", name = "connector-id", havingValue = "TIBCOEMS")
@EnableConfigurationProperties(TibcoEMSConfigurationProperties.class)
public class TibcoEMSJmsConfiguration {

    /**
     * Maps each driver property that needs a non-string value to its parser, which also receives
     * the key so the error message can name it. Keys absent from this table stay strings.
     */
    private static final Map<String, BiFunction<String, String, Object>> propertyTypeConverter = new HashMap<>();

    static {
        //connect params
        propertyTypeConverter.put("com.tibco.tibjms.connect.attemptcount", TibcoEMSJmsConfiguration::stringToInteger);
        propertyTypeConverter.put("com.tibco.tibjms.connect.attemptdelay", TibcoEMSJmsConfiguration::stringToInteger);
        propertyTypeConverter.put("com.tibco.tibjms.connect.attempttimeout", TibcoEMSJmsConfiguration::stringToInteger);

        //reconnect params
        propertyTypeConverter.put("com.tibco.tibjms.reconnect.attemptcount", TibcoEMSJmsConfiguration::stringToInteger);
        propertyTypeConverter.put("com.tibco.tibjms.reconnect.attemptdelay", TibcoEMSJmsConfiguration::stringToInteger);
        propertyTypeConverter.put("com.tibco.tibjms.reconnect.attempttimeout", TibcoEMSJmsConfiguration::stringToInteger);

        //general params
        propertyTypeConverter.put("com.tibco.tibjms.factory.metric", TibcoEMSJmsConfiguration::stringToInteger);
        // Boolean flags use the strict parser, so any text other than true or false, in any letter
        // case, is rejected instead of being read as false.
        propertyTypeConverter.put("com.tibco.tibjms.ssl.trace", TibcoEMSJmsConfiguration::stringToBoolean);
        propertyTypeConverter.put("com.tibco.tibjms.ssl.debug_trace", TibcoEMSJmsConfiguration::stringToBoolean);
        propertyTypeConverter.put("com.tibco.tibjms.ssl.enable_verify_host", TibcoEMSJmsConfiguration::stringToBoolean);
        propertyTypeConverter.put("com.tibco.tibjms.ssl.enable_verify_hostname", TibcoEMSJmsConfiguration::stringToBoolean);
        propertyTypeConverter.put("com.tibco.tibjms.ssl.auth_only", TibcoEMSJmsConfiguration::stringToBoolean);
    }

    /**
     * Not created when any other ConnectionFactory bean is defined.
     */
    @Bean
    @ConditionalOnMissingBean(ConnectionFactory.class)
    public ConnectionFactory getTibcoConnectionFactory(TibcoEMSConfigurationProperties properties){
        //some properties have non-string values. This adjusts them in the properties object
        this.adjustPropertyTypesForNonStringProperties(properties.getProperties());
        // The conversion has to run first because this same Properties object is passed to the
        // factory constructor.
        final TibjmsConnectionFactory cf = new TibjmsConnectionFactory(properties.getServerUrl(), properties.getClientId(), properties.getProperties());
        // Blank or whitespace-only credentials are skipped and never set on the factory.
        if (StringUtils.hasText(properties.getUsername())){
            cf.setUserName(properties.getUsername());
        }
        if (StringUtils.hasText(properties.getPassword())){
            cf.setUserPassword(properties.getPassword());
        }
        return cf;
    }

    @Bean(name = "userConfiguredClientID")
    public String userConfiguredClientID(@Nullable TibcoEMSConfigurationProperties properties){
        //null when no client ID is configured
        if (properties != null && StringUtils.hasText(properties.getClientId())){
            // Reached only when the ID contains a non-whitespace character; a whitespace-only ID
            // falls through to null.
            return properties.getClientId();
        } else {
            return null;
        }
    }

    /**
     * Changes the given Properties in place, so the caller's object holds Integer or Boolean
     * values afterwards. Keys and values are cast to String; for example, attemptcount "5" becomes
     * Integer 5.
     */
    private void adjustPropertyTypesForNonStringProperties(Properties properties) {
        if (properties == null) {
            return;
        }

        for (Object configuredKey : properties.keySet()) {
            if (propertyTypeConverter.containsKey((String) configuredKey)) {
                // compute only replaces the value of a key that is already present, swapping the
                // string for the parsed result.
                properties.compute(configuredKey, (k, v) ->
                        propertyTypeConverter.get(configuredKey).apply((String) configuredKey, (String) v));
            }
        }
    }

    /**
     * Parses a decimal int: "250" gives 250, while "abc" or an out-of-range number raises an
     * IllegalArgumentException naming the key and value.
     */
    private static Integer stringToInteger(String key, String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Invalid Configuration: Property [ %s ] with value [ %s ] could not be converted to an Integer", key, value));
        }
    }

    private static Boolean stringToBoolean(String key, String value) {
        // Checked explicitly because Boolean.valueOf alone would turn text such as yes into false;
        // "TRUE" still yields true.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
        } else {
            throw new IllegalArgumentException(String.format("Invalid Configuration: Property [ %s ] with value [ %s ] could not be converted to a Boolean", key, value));
        }
    }
}
