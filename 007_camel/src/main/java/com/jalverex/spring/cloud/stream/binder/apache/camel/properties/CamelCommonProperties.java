/*
 * Holds endpoint query parameters shared by the Camel consumer and producer settings and controls
 * how Jackson serializes them. The raw map is hidden from JSON, and only a copy is written under
 * the queryParameters name, with values under secret-looking keys replaced by asterisks.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CamelCommonProperties {

    
    /**
     * Must match the whole key, ignoring case, so only keys ending in one of these four forms are
     * masked: ssl.truststore.Password matches, while passwordFile does not.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(".*password$|.*sasl\\.jaas\\.config$|.*basic\\.auth\\.user\\.info|.*registry\\.auth\\.client-secret",Pattern.CASE_INSENSITIVE);

    private CamelEndpointProperties endpoint = new CamelEndpointProperties();

    
    @Setter
    public static class CamelEndpointProperties {
        
        @JsonIgnore
        Map<String, String> queryParameters = new HashMap<>();

        
        @JsonIgnore  
        public Map<String, String> getQueryParameters() {
            return queryParameters;
        }

        
        // Serialized view of the query parameters with secret values masked
        @JsonProperty("queryParameters")
        public Map<String, String> maskedQueryParameters() {
            // A fresh map is built on each call, so masking never alters the stored parameters.
            Map<String, String> masked = new HashMap<>();

            
            queryParameters.forEach((key, value) -> {
                // A null value is copied through as null, even under a secret key.
                if (value != null && PASSWORD_PATTERN.matcher(key).matches()) {
                    masked.put(key, "********");
                } else {
                    masked.put(key, value);
                }
            });

            return masked;
        }
    }

}
