/*
 * Rewrites Debezium headers on messages received through the mongocdc binder into cdc_-prefixed
 * names. The factory supplies an Interceptor only for that binder type. The interceptor's after
 * hook edits a mutable header accessor: it renames four top-level headers, then flattens chosen
 * source-metadata entries into their own headers, and finally rebuilds the message with the same
 * payload.
 */
package com.jalverex.conector.cdc.customizer;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;

import java.util.Map;

import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.core.Ordered;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class MongoDBConsumerBindingMessageInterceptorFactory
    implements ConsumerBindingMessageInterceptorFactory {

  @Override
  public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(
      String binderType, ConsumerProperties consumerProperties) {
    // Any other binder type gets null, meaning no interceptor. The constant-first comparison also
    // returns null for a null binderType instead of throwing.
    if (!"mongocdc".equals(binderType)) {
      return null;
    }
    return new Interceptor();
  }

  @Override
  public int getOrder() {
    return Ordered.HIGHEST_PRECEDENCE;
  }

  private static class Interceptor implements ConsumerBindingMessageInterceptor {

    @Override
    public @NonNull Message<?> after(Message<?> message) {
      try {
        // Mutable header access
        MessageHeaderAccessor headers = MessageHeaderAccessor.getMutableAccessor(message);

        // Rename Debezium-specific headers
        renameHeader(headers, "CamelDebeziumOperation", "cdc_operation");
        renameHeader(headers, "CamelDebeziumTimestamp", "cdc_timestamp");
        renameHeader(headers, "CamelDebeziumKey", "cdc_key");
        renameHeader(headers, "CamelDebeziumBefore", "cdc_before");

        // Handle CamelDebeziumSourceMetadata headers
        mapCamelDebeziumSourceMetadataHeaders(headers);

        // Replace the Message with updated headers
        return new GenericMessage<>(message.getPayload(), headers.getMessageHeaders());
      } catch (Exception e) {
        throw new MessagingException("Failed to map Debezium headers", e);
      }
    }

    private void mapCamelDebeziumSourceMetadataHeaders(MessageHeaderAccessor headers) {
      Object metadataObj = headers.getHeader("CamelDebeziumSourceMetadata");
      // Only a Map value is flattened; if the header is absent or holds another type, nothing is
      // copied and the header is kept.
      if (metadataObj instanceof Map<?, ?> metadata) {
        // Each key is copied only when its value is non-null, so a map holding just db and
        // collection yields only cdc_db and cdc_collection.
        if (metadata.get("lsid") != null) {
          headers.setHeader("cdc_lsid", metadata.get("lsid"));
        }
        if (metadata.get("wallTime") != null) {
          headers.setHeader("cdc_wallTime", metadata.get("wallTime"));
        }
        if (metadata.get("db") != null) {
          headers.setHeader("cdc_db", metadata.get("db"));
        }
        if (metadata.get("collection") != null) {
          headers.setHeader("cdc_collection", metadata.get("collection"));
        }
        if (metadata.get("txnNumber") != null) {
          headers.setHeader("cdc_txnNumber", metadata.get("txnNumber"));
        }
        if (metadata.get("ord") != null) {
          headers.setHeader("cdc_ord", metadata.get("ord"));
        }
        // The metadata header is dropped even when none of the six keys matched, which discards
        // its other entries.
        headers.removeHeader("CamelDebeziumSourceMetadata");
      }
    }

    private void renameHeader(MessageHeaderAccessor headers, String oldKey, String newKey) {
      Object value = headers.getHeader(oldKey);
      // An absent header adds no cdc_ header. A present one overwrites any value already under
      // newKey.
      if (value != null) {
        headers.setHeader(newKey, value);
        headers.removeHeader(oldKey);
      }
    }
  }
}
