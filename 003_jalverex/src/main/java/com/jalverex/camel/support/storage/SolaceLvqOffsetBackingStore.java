/*
 * Stores Kafka Connect source offsets as one JSON document kept in a SolaceLvqPubSub cache under
 * the key "offsets", shaped as {"workflows": {connectorId: {server_id: {"value": offset}}}}.
 * configure must run first to fetch the SolaceLvqPubSub bean from the Spring context. start then
 * connects it and loads the last published document into the cache. get reads only that cached
 * document, while set first reloads it, merges each new offset through processOffsetEntry and
 * hands the whole document back through updateCache for publishing. Keys must be JSON arrays whose
 * first element names the connector and whose second is an object holding server_id.
 */
package com.jalverex.camel.support.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.checkpoint.lvq.SpringContextUtil;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.storage.OffsetBackingStore;
import org.apache.kafka.connect.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka OffsetBackingStore implementation using a Solace LVQ Queue
 */
public class SolaceLvqOffsetBackingStore implements OffsetBackingStore {
    /**
     * Null until configure runs, which is why start checks it before use.
     */
    private SolaceLvqPubSub lvqPubSub;
    private final Gson gson = new Gson();
    private static final String WORKFLOWS = "workflows";
    private static final Logger LOG = LoggerFactory.getLogger(SolaceLvqOffsetBackingStore.class);

    @Override
    public void configure(WorkerConfig workerConfig) {
        this.lvqPubSub = SpringContextUtil.getBean(SolaceLvqPubSub.class);
    }

    @Override
    public void start() {
        if (this.lvqPubSub == null) {
            throw new IllegalStateException("SolaceLvqPubSub must be configured before starting");
        }
        lvqPubSub.start();
        // The cache is loaded right after connecting, so get can return the last published offsets
        // even before any set.
        lvqPubSub.refreshCache();
    }

    @Override
    public void stop() {
        if (this.lvqPubSub != null) {
            this.lvqPubSub.stop();
        }
    }

    @Override
    public Future<Map<ByteBuffer, ByteBuffer>> get(Collection<ByteBuffer> keys) {
        Map<ByteBuffer, ByteBuffer> result = new HashMap<>();
        // get never reloads from the queue; it sees only what start or the last set left in the
        // cache. A missing or blank document yields an empty map rather than an error.
        String checkpoint = lvqPubSub.getCached("offsets");
        if (checkpoint == null || checkpoint.trim().isEmpty()) {
            return CompletableFuture.completedFuture(result);
        }
        try { 
            // The type mirrors the stored document: top-level key "workflows", then connector id,
            // then server id, then the single "value" entry.
            Type outerType = new TypeToken<Map<String, Map<String, Map<String, Map<String, String>>>>>() {}.getType();
            Map<String, Map<String, Map<String, Map<String, String>>>> allWorkflows = gson.fromJson(checkpoint, outerType);
            Map<String, Map<String, Map<String, String>>> workflows = allWorkflows.getOrDefault(WORKFLOWS, new HashMap<>());
            for (ByteBuffer key : keys) {
                // The key is decoded from its whole backing array and parsed as generic JSON, so
                // ["c1",{"server_id":"s1"}] becomes a List holding a String and a Map.
                String keyStr = new String(key.array(), StandardCharsets.UTF_8);
                Object parsedKey = gson.fromJson(keyStr, Object.class);
                // Keys that are not arrays of at least two elements are skipped and are simply
                // absent from the result.
                if (!(parsedKey instanceof List) || ((List<?>) parsedKey).size() < 2) {
                    continue;
                }
                processKey(parsedKey, workflows, key, result);
            }
        } catch (Exception e) {
            // A parse failure is logged, and the map built so far is still returned, so callers
            // see missing offsets rather than an exception.
            LOG.error("Error during get operation", e);
        }
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public Future<Void> set(Map<ByteBuffer, ByteBuffer> offsets, Callback<Void> callback) {
        try { 
            // The merge starts from the newest document refreshCache can read; if none arrives in
            // time, the current cache is used as is.
            lvqPubSub.refreshCache();
            final String currentJson = lvqPubSub.getCached("offsets");
            Map<String, Map<String, Map<String, Map<String, String>>>> allWorkflows = parseOrInitializeWorkflows(currentJson);
            final Map<String, Map<String, Map<String, String>>> workflows = allWorkflows.get(WORKFLOWS);
            for (Map.Entry<ByteBuffer, ByteBuffer> entry : offsets.entrySet()) {
                processOffsetEntry(entry, workflows);
            }
            // The whole document, not just the changed entries, is serialized and given to
            // updateCache, which marks it for publishing.
            final String json = gson.toJson(allWorkflows);
            lvqPubSub.updateCache("offsets", json);
            // Success and failure both go only to the callback; the returned future always
            // completes with null, so errors are visible only there.
            callback.onCompletion(null, null);
        } catch (Exception e) {
            callback.onCompletion(e, null);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Set<Map<String, Object>> connectorPartitions(String connectorName) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Element 0 gives the connector and the server_id entry of element 1 gives the server. A
     * stored "value" goes into result under the caller's original buffer, e.g.
     * ["c1",{"server_id":"s1"}] reads workflows["c1"]["s1"]["value"].
     */
    private void processKey(
            Object parsedKey,
            Map<String, Map<String, Map<String, String>>> workflows,
            ByteBuffer key,
            Map<ByteBuffer, ByteBuffer> result) {
        try {
            List<?> keyList = (List<?>) parsedKey;
            String connectorId = keyList.get(0).toString();
            Map<?, ?> serverMap = (Map<?, ?>) keyList.get(1);
            String server = serverMap.get("server_id").toString();
            // Unknown connectors or servers fall back to empty maps, so such a key just adds
            // nothing.
            Map<String, Map<String, String>> connectorOffsets = workflows.getOrDefault(connectorId, new HashMap<>());
            Map<String, String> serverOffsets = connectorOffsets.getOrDefault(server, new HashMap<>());
            String value = serverOffsets.get("value");
            if (value != null) {
                result.put(key, ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (ClassCastException | NullPointerException e) {
            LOG.error("Error processing key data", e);
        }
    }

    /**
     * Null or empty input starts a fresh document; the putIfAbsent below guarantees the workflows
     * entry that set reads without a null check.
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> parseOrInitializeWorkflows(String currentJson) {
        Map<String, Map<String, Map<String, Map<String, String>>>> allWorkflows = new HashMap<>();
        if (currentJson != null && !currentJson.isEmpty()) {
            Type outerType = new TypeToken<Map<String, Map<String, Map<String, Map<String, String>>>>>() {}.getType();
            allWorkflows = gson.fromJson(currentJson, outerType);
        }
        allWorkflows.putIfAbsent(WORKFLOWS, new HashMap<>());
        return allWorkflows;
    }

    /**
     * Writes one offset into workflows under connectorId and server_id, replacing any earlier
     * value; a null value removes it.
     */
    private void processOffsetEntry(
            Map.Entry<ByteBuffer, ByteBuffer> entry,
            Map<String, Map<String, Map<String, String>>> workflows) {
        String keyStr = new String(entry.getKey().array(), StandardCharsets.UTF_8);
        String valueStr = entry.getValue() == null ? null : new String(entry.getValue().array(), StandardCharsets.UTF_8);
        Object parsedKey = gson.fromJson(keyStr, Object.class);
        boolean isValid = true;
        List<?> keyList = null;
        String connectorId = null;
        Map<?, ?> serverMap = null;
        String server = null;
        if (parsedKey instanceof List && ((List<?>) parsedKey).size() >= 2) {
            keyList = (List<?>) parsedKey;
            try {
                connectorId = keyList.get(0).toString();
                serverMap = (Map<?, ?>) keyList.get(1);
                // The cast needs a JSON string server_id; a number or other type throws
                // ClassCastException, and the entry is skipped with a warning.
                server = (String) serverMap.get("server_id");
                if (server == null) {
                    isValid = false;
                }
            } catch (ClassCastException e) {
                LOG.warn("Invalid key structure: {}", e.getMessage());
                isValid = false;
            }
        } else {
            isValid = false;
        }
        if (!isValid) {
            return;
        }
        if (valueStr == null) {
            // Removing under a connector that is not stored touches only a throwaway map and has
            // no effect; a connector whose last server is removed stays as an empty map.
            workflows.getOrDefault(connectorId, new HashMap<>()).remove(server);
            return;
        }
        // Nested maps are created on demand, so the first offset for ["c1",{"server_id":"s1"}]
        // builds workflows["c1"]["s1"] before setting "value".
        workflows.putIfAbsent(connectorId, new HashMap<>());
        Map<String, Map<String, String>> connectorOffsets = workflows.get(connectorId);
        connectorOffsets.putIfAbsent(server, new HashMap<>());
        Map<String, String> serverOffsets = connectorOffsets.get(server);
        serverOffsets.put("value", valueStr);
    }
}
