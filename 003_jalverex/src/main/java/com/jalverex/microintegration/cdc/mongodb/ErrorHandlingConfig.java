package com.jalverex.microintegration.cdc.mongodb;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.ErrorMessage;

@Configuration
public class ErrorHandlingConfig {

    private static final Logger log = LoggerFactory.getLogger(ErrorHandlingConfig.class);

    @Bean
    public Consumer<ErrorMessage> customErrorHandler() {
        // Both entry points share one handler, so errors log the same way whichever path delivers
        // them.
        return this::handleError;  // Reuse error logic for customErrorHandler
    }

    @ServiceActivator(inputChannel = "errorChannel")
    public void globalErrorChannelHandler(ErrorMessage errorMessage) {
        handleError(errorMessage);  // Reuse the same handling logic for global errors
    }

    private void handleError(ErrorMessage errorMessage) {
        Message<?> originalMessage = errorMessage.getOriginalMessage();
        // An error with no original message logs nothing at all.
        if (originalMessage != null) {
            MessageHeaders messageHeaders = originalMessage.getHeaders();

            // Create a mutable copy of MessageHeaders
            Map<String, Object> mutableHeadersMap = new HashMap<>(messageHeaders);

            // Remove the "before" state headers
            mutableHeadersMap.remove("CamelDebeziumBefore");
            // The before-image is removed under both its raw and renamed names, because the
            // failure may happen before or after the interceptor renames it.
            mutableHeadersMap.remove("cdc_before");

            // Log the modified headers; the exception payload is logged as the throwable
            log.error("Failed processing message: Headers: {}",
                    mutableHeadersMap, errorMessage.getPayload());
        }
    }
}
