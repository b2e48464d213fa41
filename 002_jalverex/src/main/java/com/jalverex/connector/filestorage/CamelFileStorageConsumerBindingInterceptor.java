/*
 * Rewrites Camel message headers into a second naming scheme after consumption. Each header whose
 * name starts with "Camel" is turned into snake case, and when the result starts with "camel_"
 * that prefix becomes "scst_" and the original header is removed. Example: CamelFileName becomes
 * camel_file_name and then scst_file_name. The payload is carried over unchanged into a new
 * message.
 */
package com.jalverex.connector.filestorage;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;

import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class CamelFileStorageConsumerBindingInterceptor implements ConsumerBindingMessageInterceptor {



    @Override
    public Message<?> after(final Message<?> message) {
        final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        mapHeaders(headerAccessor);
        // The result is a new message built from the original payload and the rewritten headers.
        return new GenericMessage<>(message.getPayload(), headerAccessor.getMessageHeaders());
    }

    protected void mapHeaders(MessageHeaderAccessor headerAccessor) {

        final Map<String, Object> headers = headerAccessor.toMap();
        headers.forEach((key, value) -> {
            if (key != null && key.startsWith("Camel")) {
                final String snakeCase = convertToSnakeCase(key);
                // Names such as Camel or Camelcase give no "camel_" prefix and so keep their
                // original header.
                if (snakeCase.startsWith("camel_")) {
                    final String scstKey = "scst_" + snakeCase.substring("camel_".length());
                    headerAccessor.setHeader(scstKey, value);
                    headerAccessor.removeHeader(key);
                }
            }
        });
    }

    /**
     * Lowercases every character and puts an underscore before each uppercase letter, except one
     * with uppercase letters on both sides. Example: CamelURLPath gives camel_url_path, because R
     * and L sit inside the run while U and P do not. Null or empty input is returned unchanged.
     */
    public static String convertToSnakeCase(String camelCase) {
        if (camelCase == null || camelCase.isEmpty()) {
            return camelCase;
        }

        StringBuilder result = new StringBuilder();
        result.append(Character.toLowerCase(camelCase.charAt(0)));

        for (int i = 1; i < camelCase.length(); i++) {
            char currentChar = camelCase.charAt(i);
            if (Character.isUpperCase(currentChar)) {

                // Inside an acronym (uppercase on both sides) no underscore is added
                boolean isPartOfAcronym = i < camelCase.length() - 1
                        && Character.isUpperCase(camelCase.charAt(i + 1))
                        && Character.isUpperCase(camelCase.charAt(i - 1));
                if (!isPartOfAcronym) {
                    result.append('_');
                }
            }
            result.append(Character.toLowerCase(currentChar));
        }

        return result.toString();
    }
}
