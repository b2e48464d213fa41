/*
 * Attaches to every camel consumer binding, without any workflow check. It copies seven Camel file
 * headers to scst_ names and derives scst_file_parent, but unlike the legacy factory it keeps the
 * Camel headers and the payload. Its order is Integer.MIN_VALUE.
 */
package com.jalverex.connector.sftp.customizer;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;

import java.util.Objects;

import org.apache.camel.resume.Resumable;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * {@link ConsumerBindingMessageInterceptorFactory} that intercepts incoming messages and maps Camel headers to SCST headers.
 */
public class SFtpConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {
    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(
            String binderType,
            ConsumerProperties consumerProperties) {
        // Only the camel binder is intercepted; others get null.
        if (!"camel".equals(binderType)) {
            return null;
        }
        return new Interceptor();
    }

    @Override
    public int getOrder() {
        // Lowest possible int, the opposite end from the legacy factories' Integer.MAX_VALUE.
        return Integer.MIN_VALUE;
    }

    private static class Interceptor implements ConsumerBindingMessageInterceptor {

        @Override
        public Message<?> after(Message<?> message) {
            // New scst_ headers are added here while the loop iterates the original message
            // headers, so the iterated map is not changed.
            final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
            // Headers with other keys are ignored and pass through unchanged.
            message.getHeaders().forEach((key, value) -> {
                switch (key) {
                    case "CamelFileLastModified" -> headerAccessor.setHeader("scst_file_last_modified", value);
                    case "CamelFileLength" -> headerAccessor.setHeader("scst_file_length", value);
                    case "CamelFileNameOnly" -> headerAccessor.setHeader("scst_file_name", value);
                    case "CamelFileAbsolutePath" -> headerAccessor.setHeader("scst_file_absolute_path", value);
                    case "CamelFileRelativePath" -> headerAccessor.setHeader("scst_file_relative_path", value);
                    case "CamelFileParent" -> {
                        // Read untyped through the accessor, so a non-String value is turned into
                        // text. A missing header becomes "". The loop only adds scst_ keys, so
                        // these Camel values match the original.
                        final String fileName = Objects.toString(headerAccessor.getHeader("CamelFileNameOnly"), "");
                        final String fileRelativePath = Objects.toString(headerAccessor.getHeader("CamelFileRelativePath"), "");
                        // Only the trailing name is removed, e.g. "x.txt.d/x.txt" minus "x.txt"
                        // gives "x.txt.d/". A missing name is treated as "", which leaves the path
                        // unchanged.
                        final String parent = StringUtils.removeEnd(fileRelativePath, fileName);

                        headerAccessor.setHeader("scst_file_parent", parent);
                    }
                    case "CamelOffset" -> {
                        // Without a Resumable value, no scst_event_offset is set; a last offset
                        // value of 7 is stored as "7".
                        if (value instanceof Resumable resumable) {
                            headerAccessor.setHeader("scst_event_offset", Objects.toString(resumable.getLastOffset().getValue()));
                        }
                    }
                }
            });
            // The result carries both the original Camel headers and the added scst_ headers.
            return new GenericMessage<>(message.getPayload(), headerAccessor.getMessageHeaders());
        }
    }
}
