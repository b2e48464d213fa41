package com.jalverex.spring.cloud.stream.binder.apache.camel.file.producer.processor;

import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CustomProducerProperties;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.Expression;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.support.SynchronizationAdapter;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.ObjectMapper;

/**
 * Turns one event into the text written to the SFTP file: names and rotates the file, adds the
 * prepend/append texts, and drops null payloads and duplicates. Rotation counters and recent ids
 * change only when the exchange completes (a failed write leaves them as they were) and are kept
 * in the pub/sub cache under "pub://&lt;binding&gt;", so a restarted program goes on where it stopped.
 */
public class AllInOneProcessor implements Processor {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final List<String> REDELIVERED_HEADERS = List.of("solace_redelivered", "amqp_redelivered");

	private final CustomProducerProperties properties;
	private final SolaceLvqPubSub pubSub;
	private final String cacheKey;
	private final @Nullable Expression fileName;

	/**
	 * Taken in process and given back when the exchange is done, so each event sees the state its
	 * predecessor left.
	 */
	private final Semaphore inFlight = new Semaphore(1);

	/** Per base file name: rotation index, events and bytes of the open file. */
	private final Map<String, long[]> files = new HashMap<>();

	/** Ids written, oldest first, at most cacheSize. */
	private final LinkedHashSet<String> ids = new LinkedHashSet<>();

	private boolean loaded;

	/**
	 * Shape of the JSON under cacheKey: each base name maps to [index, events, bytes], and ids are
	 * listed oldest first.
	 */
	private record State(Map<String, long[]> files, List<String> ids) {
	}

	public AllInOneProcessor(CamelContext camelContext, CustomProducerProperties properties, SolaceLvqPubSub pubSub, String bindingName) {
		this.properties = properties;
		this.pubSub = pubSub;
		this.cacheKey = "pub://" + bindingName;
		String name = properties.getFileName();
		// A "simple" expression evaluated per exchange; a null fileName means every event is a
		// file of its own.
		this.fileName = name == null ? null : camelContext.resolveLanguage("simple").createExpression(name);
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		// Blocks until the previous exchange's completion or failure callback releases the permit.
		inFlight.acquire();
		// An array so that the commit can be set after the callback is registered; the no-op
		// default means stopped events (null payload, duplicate) change nothing.
		Runnable[] commit = {() -> { }};
		// Registered before any early return, so the permit is released on every path.
		exchange.getExchangeExtension().addOnCompletion(new SynchronizationAdapter() {
			@Override
			public void onComplete(Exchange done) {
				try {
					commit[0].run();
				} finally {
					inFlight.release();
				}
			}

			@Override
			public void onFailure(Exchange done) {
				// No commit: the next event gets the same rotation index and id cache as the
				// failed one.
				inFlight.release();
			}
		});
		// Runs once, on the first event; refreshCache(null) reads the stored state without
		// replaying offsets.
		if (!loaded) {
			pubSub.refreshCache(null);
			String saved = pubSub.getCached(cacheKey);
			if (saved != null) {
				State state = MAPPER.readValue(saved, State.class);
				files.putAll(state.files());
				ids.addAll(state.ids());
			}
			pubSub.start();
			loaded = true;
		}

		exchange.setProperty(ExchangePropertyKey.CHARSET_NAME, StandardCharsets.UTF_8.name());
		Message in = exchange.getIn();
		String payload = in.getBody(String.class);
		// An empty body is treated the same as null.
		if (payload == null || payload.isEmpty()) {
			if (properties.isIgnoreNullPayload()) {
				exchange.setRouteStop(true);
				return;
			}
			payload = properties.getNullPayloadSubstitute();
		}

		// Without a header the id is null, and the event is never taken for a duplicate.
		String id = properties.isPreventDuplicates() ? in.getHeader(properties.getUniqueIdentifierHeader(), String.class) : null;
		// Only ids still in the cache count; with only-for-redelivered set, the event must also
		// carry a true solace_redelivered or amqp_redelivered header.
		if (id != null && ids.contains(id) && (!properties.isPreventDuplicatesOnlyForRedeliveredEvents()
				|| REDELIVERED_HEADERS.stream().anyMatch(h -> Boolean.TRUE.equals(in.getHeader(h, Boolean.class))))) {
			exchange.setRouteStop(true);
			return;
		}

		// Without a file name every event is a file of its own: first and last at once.
		String base = fileName == null ? null : fileName.evaluate(exchange, String.class);
		// A base name not seen before starts at index 0 with no events or bytes.
		long[] file = base == null ? new long[3] : files.getOrDefault(base, new long[3]);
		StringBuilder text = new StringBuilder();
		if (file[1] == 0) {
			if (!properties.getPrependToFile().isEmpty()) {
				text.append(properties.getPrependToFile()).append(properties.getLineSeparator());
			}
			text.append(properties.getPrependToFirstEvent());
		} else {
			text.append(properties.getPrependToEvent());
		}
		text.append(payload).append(properties.getAppendToEvent());
		// UTF-8 bytes of the event with its prepends, without appendToFile.
		long size = text.toString().getBytes(StandardCharsets.UTF_8).length;
		// The event that reaches a limit is still written to this file, and the next one opens a
		// new file. With max 3 events, file[1]=2 gives 3 >= 3. With max 10 bytes, 5 + 10 = 15 >=
		// 10.
		boolean closes = base == null
				|| (properties.getMaxEventsPerFile() > 0 && file[1] + 1 >= properties.getMaxEventsPerFile())
				|| (properties.getMaxFileSize() > 0 && file[2] + size >= properties.getMaxFileSize());
		if (closes && !properties.getAppendToFile().isEmpty()) {
			text.append(properties.getAppendToFile()).append(properties.getLineSeparator());
		}
		if (base != null) {
			// Index 0 keeps the plain name; later files get "-index".
			in.setHeader(Exchange.FILE_NAME, file[0] == 0 ? base : rotatedName(base, file[0]));
		}
		// Bytes in UTF-8, to match the CHARSET_NAME set above.
		in.setBody(text.toString().getBytes(StandardCharsets.UTF_8));

		// A closing event moves to the next index with zero events and bytes.
		long[] next = closes ? new long[] {file[0] + 1, 0, 0} : new long[] {file[0], file[1] + 1, file[2] + size};
		commit[0] = () -> {
			if (base != null) {
				files.put(base, next);
			}
			// A cacheSize of 0 or less keeps no ids.
			if (id != null && properties.getCacheSize() > 0) {
				// Removing and re-adding moves a seen id to the newest end.
				ids.remove(id);
				ids.add(id);
				while (ids.size() > properties.getCacheSize()) {
					ids.remove(ids.iterator().next());
				}
			}
			// The whole state, covering every base name, is stored after each completed event.
			pubSub.updateCache(cacheKey, MAPPER.writeValueAsString(new State(files, List.copyOf(ids))));
		};
	}

	/** "out.txt" with index 2 is "out-2.txt"; a name without extension gets "-2" at its end. */
	private static String rotatedName(String base, long index) {
		int dot = base.lastIndexOf('.');
		// No dot, a leading dot ("dir/.env"), or a dot only in a directory ("a.b/file") counts as
		// no extension: "a.b/file" with 2 becomes "a.b/file-2".
		if (dot <= base.lastIndexOf('/') + 1) {
			dot = base.length();
		}
		return base.substring(0, dot) + "-" + index + base.substring(dot);
	}
}
