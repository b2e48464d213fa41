/*
 * Polls an SFTP endpoint, checks each file's size, copies the file into a local work directory,
 * then adds and starts a separate route for that file. The per-file route splits the file into
 * events on the event delimiter, optionally drops a header line, tracks progress through a resume
 * strategy, converts each event to the configured payload format and sends it to the binding's
 * direct endpoint. The two routes share a CountDownLatch carried in a header: the SFTP route
 * blocks on it until the per-file route completes, and its onCompletion waits again before
 * stopping and removing that route. Errors in the per-file route are copied onto the SFTP
 * exchange, which is then marked rollback-only. FileHeaderFilter fills a per-file header-name map
 * that DelimitedToJsonConverter reads.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategy;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Predicate;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.FileConstants;
import org.apache.camel.impl.engine.AbstractCamelContext;
import org.apache.camel.resume.ResumeStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public class SFtpDelimitedFileConsumerRouteBuilder extends BaseConsumerRouteBuilder {

	public SFtpDelimitedFileConsumerRouteBuilder(
		String destination,
		String group,
		ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
		CamelRouteInfo camelRouteInfo,
		CamelRouteInfo camelErrorRouteInfo,
		CamelEndpointUriProvider camelEndpointUriProvider,
		SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
		SolaceLvqPubSub solaceLVQResumePubSub) {
		super(
			destination,
			group,
			extendedConsumerProperties,
			camelRouteInfo,
			camelErrorRouteInfo,
			camelEndpointUriProvider,
			solaceLvqResumeStrategyConfiguration,
			solaceLVQResumePubSub);
	}

	@Override
	public void configure() throws Exception {

		// Checked before any route is defined, so a missing delimiter makes configure fail with
		// NullPointerException rather than producing a route that cannot split.
		final String eventDelimiter = customQueryParams.getEventDelimiter();
		Objects.requireNonNull(eventDelimiter, "eventDelimiter must be specified");

		// One strategy per builder, keyed by bindingName; every per-file route created below
		// shares it.
		ResumeStrategy resumeStrategy = new SolaceLvqResumeStrategy(
			solaceLvqResumeStrategyConfiguration,
			solaceLVQResumePubSub,
			bindingName);

		final String localWorkDirectory = super.getLocalWorkDirectory();
		final String sftpEndpointUri = super.getSftpEndpointUri();


		// autoStartup(false) means the SFTP route polls only after something starts it by its
		// route id.
		from(sftpEndpointUri)
			.routeId(camelRouteInfo.routeId())
			.autoStartup(false)
			.log(LoggingLevel.INFO, "Downloading file ${file:name}")
			.onCompletion()
				.process(exchange -> {
					// The latch is absent when the exchange fails before the header is set further
					// down, so the wait is skipped. Waiting here keeps the per-file route from
					// being stopped while it still splits events.
					final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
					if (synchronizer != null) {
						synchronizer.await();
					}

					final String fileName = exchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
					// Must use the same format as the id built when the route is created, or the
					// wrong route would be stopped and removed.
					final String routeId = String.format("file-processing-route-%s", fileName);

					// Camel removes only stopped routes, so stopRoute has to come first. Removing
					// the route frees its id for the next download of a file with the same name.
					getCamelContext().getRouteController().stopRoute(routeId);

					final CamelContext currentCamelContext = getCamelContext();
					// Removal is done only on an AbstractCamelContext; on any other context the
					// stopped route stays registered under its id.
					if (currentCamelContext instanceof AbstractCamelContext abstractCamelContext) {
						abstractCamelContext.removeRoute(routeId);
					}
				})
			.end()
			.process(new FileSizeProcessor(customQueryParams.getMaxFileSize()))
			.to(localWorkDirectory)
			.log(LoggingLevel.INFO, "Downloaded file ${file:name}")
			.end()
			.process(sftpExchange -> {
				// This process will be part of the SFTP route

				// Create a synchronizer to wait until route processing file events is completed
				final CountDownLatch synchronizer = new CountDownLatch(1);
				// Taken from the SFTP exchange because exchanges of the per-file route carry
				// headers of the local copy. They are put back on every event so downstream sees
				// the remote path and modification time.
				final String filePath = sftpExchange.getIn().getHeader(FileConstants.FILE_ABSOLUTE_PATH, String.class);
				final Long lastModified = sftpExchange.getIn().getHeader(Exchange.FILE_LAST_MODIFIED, Long.class);
				final String fileName = sftpExchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
				// The route id depends only on the file name, so there is one per-file route per
				// name at a time.
				final String routeId = String.format("file-processing-route-%s", fileName);

				log.info("Processing file: {}", fileName);

				// delete=true removes the local copy once consumed; delay=10000 means a new file
				// can wait up to ten seconds to be picked up after the first poll. fileName keeps
				// the route to this file, not to a copy left in the work directory by a failed one.
				final String localFileEndpointUri = restrictToDownloadedFile(localWorkDirectory
					+ "?delete=true&includeHiddenFiles=false&recursive=true&initialDelay=10&delay=10000", sftpExchange);

				//Create localfs route to process the downloaded file
				// This holds the list of header names found on each file
				final Map<String, String[]> fileHeadersCache = new HashMap<>();

				// Each downloaded file gets its own header cache and processor, so header names
				// from one file never leak into another.
				DelimitedEventsProcessor delimitedEventsProcessor = new DelimitedEventsProcessor(customQueryParams, fileHeadersCache);
				getCamelContext().addRoutes(new RouteBuilder() {
					@Override
					public void configure() throws Exception {
						// handled(false) leaves the failure on the per-file exchange. The handler
						// also copies it onto the SFTP exchange and marks that exchange
						// rollback-only, so the SFTP route sees the file as failed.
						onException(Throwable.class)
							.handled(false)
							.process(exchange -> {
								final Exception ex = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
								log.error("Error Processing File: {} > {}", fileName, ex.getMessage());
								sftpExchange.setException(ex);
								sftpExchange.setRollbackOnly(true);
							});
						// onCompletion releases the latch once the file exchange ends, whether it
						// succeeded or failed. Checkpoints are restored before splitting. Each
						// token then passes the header filter and the resume step before
						// conversion and delivery, and stopOnException decides whether one bad
						// event ends the whole file.
						from(localFileEndpointUri)
							.routeId(routeId)
							.autoStartup(false)
							.onCompletion()
								.process(exchange -> synchronizer.countDown())
								.end()
							.process(new CheckpointRestoringProcessor())
							.split(body().tokenize(eventDelimiter)).streaming().stopOnException(customQueryParams.isStopOnException()).streaming()
							.filter(new FileHeaderFilter(customQueryParams, fileHeadersCache))
							.resumable().intermittent(true).resumeStrategy(resumeStrategy)
							.process(new ResumeProcessor(bindingName, resumeStrategy))
							.process(exchange -> {
								// Set on each split event just before conversion, replacing the
								// headers of the local copy with those captured from the SFTP
								// exchange.
								exchange.getIn().setHeader(FileConstants.FILE_ABSOLUTE_PATH, filePath);
								exchange.getIn().setHeader(Exchange.FILE_LAST_MODIFIED, lastModified);
								delimitedEventsProcessor.process(exchange);
							})
							.to(camelRouteInfo.directEndpointUri())
							.end();
					}
				});

				// Needed because the route was added with autoStartup(false).
				getCamelContext().getRouteController().startRoute(routeId);
				// The latch travels as a header so that both the waiting step and onCompletion on
				// this exchange can reach it; set only once the per-file route that counts it down runs.
				sftpExchange.getIn().setHeader("synchronizer", synchronizer);
			})
			.process(exchange -> {
				// Blocks the SFTP consumer thread until the per-file route has handled the whole
				// file. With delay=10000 that can include up to ten seconds before the local copy
				// is polled.
				final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
				if (synchronizer != null) {
					synchronizer.await();
				}
			});
	}



	/**
	 * Treats the token at split index 0 as a header line when ignoreHeaderLine is set: it is split
	 * into names, stored under the file name and dropped, while all later tokens pass. With the
	 * flag off, every token passes, including the first.
	 */
	static class FileHeaderFilter implements Predicate {

		private final CustomConsumerProperties customQueryParams;
		private final Map<String, String[]> fileHeadersCache;

		public FileHeaderFilter(CustomConsumerProperties customQueryParams, Map<String, String[]> fileHeadersCache) {
			this.customQueryParams = customQueryParams;
			this.fileHeadersCache = fileHeadersCache;
		}

		@Override
		public boolean matches(Exchange exchange) {
			if (customQueryParams.isIgnoreHeaderLine() == true) {
				// CamelSplitIndex is the zero-based position the Split EIP gives each token.
				Integer lineNumber = (Integer) exchange.getProperty("CamelSplitIndex");
				if (lineNumber > 0) {
					return true;
				}
				else {
					String header = exchange.getIn().getBody(String.class);
					// String.split reads the delimiter as a regular expression. With "," the line
					// "id,name" becomes ["id","name"].
					String[] headerNames = header.split(customQueryParams.getParamDelimiter());

					// Keyed by the FILE_NAME header, the same key DelimitedToJsonConverter uses to
					// look the names up.
					fileHeadersCache.put(exchange.getMessage().getHeader(Exchange.FILE_NAME, String.class), headerNames);

					return false;
				}
			}
			else {
				return true;
			}
		}
	}

	/**
	 * Chooses the payload format case-insensitively: "text" leaves the line as is, "json" converts
	 * it to an object and "bytes" encodes it as UTF-8. Any other value throws
	 * UnsupportedOperationException, which the per-file route's onException passes on to the SFTP
	 * exchange.
	 */
	@SuppressWarnings("unused")
	static class DelimitedEventsProcessor implements Processor {

		protected Logger log = LoggerFactory.getLogger(this.getClass());
		private final String payloadFormat;
		private final DelimitedToJsonConverter delimitedToJsonConverter;

		public DelimitedEventsProcessor(CustomConsumerProperties customQueryParams, final Map<String, String[]> fileHeadersCache) {
			this.payloadFormat = customQueryParams.getPayloadFormat();
			this.delimitedToJsonConverter = new DelimitedToJsonConverter(customQueryParams.getParamDelimiter(), customQueryParams.getParamNames(), fileHeadersCache);
		}

		@Override
		public void process(Exchange exchange) throws Exception {

			// Read up front but only used in the bytes case.
			String payload = exchange.getIn().getBody(String.class);
			switch (this.payloadFormat.toLowerCase()) {
				case "text":
					// Nothing to do, file Exchange Body is Text
					break;
				case "json":
					// This is a CSV/TXT file where each line is a event that will be converted to a JSON payload
					String jsonPayload = delimitedToJsonConverter.convert(exchange);
					exchange.getIn().setBody(jsonPayload);
					break;
				case "bytes":
					exchange.getIn().setBody(payload.getBytes(StandardCharsets.UTF_8));
					break;
				default:
					throw new UnsupportedOperationException("Unsupported payload format: " + this.payloadFormat);
			}
		}
	}


	/**
	 * Maps one delimited line onto field names. Configured paramNames are split once in the
	 * constructor; when they are empty, the names recorded for the current file by
	 * FileHeaderFilter are used.
	 */
	static class DelimitedToJsonConverter {
		private final ObjectMapper objectMapper = new ObjectMapper();
		private final String paramDelimiter;
		private final String paramNames;
		private final String[] params;
		private final Map<String, String[]> fileHeadersCache;

		public DelimitedToJsonConverter(String paramDelimiter, String paramNames, Map<String, String[]> fileHeadersCache) {
			this.paramDelimiter = paramDelimiter;
			this.paramNames = paramNames;
			// As in the header filter, the delimiter is a regular expression. An empty paramNames
			// splits to a single empty name.
			this.params = paramNames.split(paramDelimiter);
			this.fileHeadersCache = fileHeadersCache;
		}

		public String convert(Exchange exchange) {
			String payload = exchange.getIn().getBody(String.class);

			// The limit -1 keeps trailing empty values, so "a,b," yields three values.
			String[] values = payload.split(paramDelimiter, -1);

			// When paramNames is empty and no header was cached for this file, headerNames stays
			// the one-element array from the constructor, so only one-value lines convert.
			String[] headerNames = params;
			if (paramNames == null || paramNames.isEmpty()) {
				if (fileHeadersCache.containsKey(exchange.getMessage().getHeader(Exchange.FILE_NAME, String.class))) {
					headerNames = fileHeadersCache.get(exchange.getMessage().getHeader(Exchange.FILE_NAME, String.class));
				}
			}

			// A HashMap does not keep column order in the JSON, and a repeated name keeps only its
			// last value.
			Map<String, String> jsonMap = new HashMap<>();
			// Example: names [id,name] with the line "1,bob," give three values against two names,
			// so the line is rejected and the failure reaches the SFTP exchange.
			if (headerNames.length != values.length) {
				throw new IllegalArgumentException("Number of parameters and values do not match");
			}

			for (int i = 0; i < headerNames.length; i++) {
				jsonMap.put(headerNames[i], values[i]);
			}

			try {
				// All values are written as JSON strings, for example {"id":"1","name":"bob"}.
				return objectMapper.writeValueAsString(jsonMap);
			} catch (JacksonException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
