/*
 * Polls an SFTP endpoint, checks each file's size and copies it into a local work directory, then
 * adds and starts a per-file route that reads the local copy. When jsonPath is "$", the whole file
 * goes out as one event. Any other path splits the file with JSONPath and sends each match as a
 * JSON string. Each event passes the resume strategy and is sent to the binding's direct endpoint.
 * A CountDownLatch in a header makes the SFTP route wait for the per-file route, and its
 * onCompletion waits again before stopping and removing that route. Per-file errors are copied
 * onto the SFTP exchange, which is marked rollback-only.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategy;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.FileConstants;
import org.apache.camel.impl.engine.AbstractCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.resume.ResumeStrategy;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

public class SFtpJsonFileConsumerRouteBuilder extends BaseConsumerRouteBuilder {

	public SFtpJsonFileConsumerRouteBuilder(
		String destination,
		String group,
		ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties,
		CamelRouteInfo camelRouteInfo,
		CamelRouteInfo camelErrorRouteInfo,
		CamelEndpointUriProvider camelEndpointUriProvider,
		SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
		SolaceLvqPubSub solaceLVQResumePubSub
	) {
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
	public void configure() {

		final String jsonPath = customQueryParams.getJsonPath();
		// Checked before any route is built, so configure fails with NullPointerException instead
		// of building a route with no split rule.
		Objects.requireNonNull(jsonPath, "jsonPath must be specified");

		// Shared by every per-file route this builder creates and keyed by bindingName.
		ResumeStrategy resumeStrategy = new SolaceLvqResumeStrategy(
			solaceLvqResumeStrategyConfiguration,
			solaceLVQResumePubSub,
			bindingName);

		final String localWorkDirectory = super.getLocalWorkDirectory();
		final String sftpEndpointUri = super.getSftpEndpointUri();


		from(sftpEndpointUri)
			.routeId(camelRouteInfo.routeId())
			.autoStartup(false)
			.log(LoggingLevel.INFO, "Downloading file ${file:name}")
			.onCompletion()
				.process(exchange -> {
					// The latch is missing if the exchange failed before the header was set; then
					// there is nothing to wait for.
					final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
					if (synchronizer != null) {
						synchronizer.await();
					}

					final String fileName = exchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
					final String routeId = String.format("file-processing-route-%s", fileName);

					// The route must be stopped before Camel will remove it. Removing it lets a
					// later file with the same name register the same id again.
					getCamelContext().getRouteController().stopRoute(routeId);

					final CamelContext currentCamelContext = getCamelContext();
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
				// Captured here because per-file exchanges carry the local copy's headers; they
				// are applied again to every event.
				final String filePath = sftpExchange.getIn().getHeader(FileConstants.FILE_ABSOLUTE_PATH, String.class);
				final Long lastModified = sftpExchange.getIn().getHeader(Exchange.FILE_LAST_MODIFIED, Long.class);
				final String fileName = sftpExchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
				final String routeId = String.format("file-processing-route-%s", fileName);

				log.info("Processing file: {}", fileName);

				// The local copy is deleted after consumption; polls repeat every ten seconds.
				// fileName keeps the route to this file, not to other files left in the work directory.
				final String localFileEndpointUri = restrictToDownloadedFile(localWorkDirectory
					+ "?delete=true&includeHiddenFiles=false&recursive=true&initialDelay=10&delay=10000", sftpExchange);

				//Create localfs route to process the downloaded file
				getCamelContext()
					.addRoutes(
						new RouteBuilder() {
							@Override
							public void configure() throws Exception {
								// handled(false) keeps the failure on the per-file exchange while
								// the SFTP exchange also gets it and is marked rollback-only.
								onException(Throwable.class)
									.handled(false)
									.process(exchange -> {
										final Exception ex = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
										log.error("Error Processing File: {} > {}", fileName, ex.getMessage());
										sftpExchange.setException(ex);
										sftpExchange.setRollbackOnly(true);
									});

								// The common part is built first and a branch is appended to it,
								// so both cases share the latch countdown and checkpoint restore.
								RouteDefinition jsonFileRoute = from(localFileEndpointUri);
								jsonFileRoute
									.routeId(routeId)
									.autoStartup(false)
									.onCompletion()
										.process(exchange -> synchronizer.countDown())
										.end()
									.process(new CheckpointRestoringProcessor());

								// A json path of "$" takes the whole file as a single event, any other path splits the file
								if (!"$".equalsIgnoreCase(jsonPath)) {
									// jsonpathWriteAsString turns each match into JSON text. With
									// stopOnException set, the first failing element ends the
									// file.
									jsonFileRoute
										.split().jsonpathWriteAsString(jsonPath)
										.streaming()
										.stopOnException(customQueryParams.isStopOnException())
										.resumable().intermittent(true).resumeStrategy(resumeStrategy)
										.process(new ResumeProcessor(bindingName, resumeStrategy))
										.process(exchange -> {
											// Replaces the local-copy headers on each split
											// element with the remote path and modification time.
											exchange.getIn().setHeader(FileConstants.FILE_ABSOLUTE_PATH, filePath);
											exchange.getIn().setHeader(Exchange.FILE_LAST_MODIFIED, lastModified);
										})
										.to(camelRouteInfo.directEndpointUri())
										.end();
								} else {
									jsonFileRoute
										.process(exchange -> {
											// Converting the file body to a String means
											// downstream receives the file's text as a single
											// event.
											String jsonBody = exchange.getIn().getBody(String.class);
											exchange.getIn().setBody(jsonBody);
										})
										.resumable().intermittent(true).resumeStrategy(resumeStrategy)
										.process(new ResumeProcessor(bindingName, resumeStrategy))
										.process(exchange -> {
											exchange.getIn().setHeader(FileConstants.FILE_ABSOLUTE_PATH, filePath);
											exchange.getIn().setHeader(Exchange.FILE_LAST_MODIFIED, lastModified);
										})
										.to(camelRouteInfo.directEndpointUri())
										.end();

								}
							}
						});

				// Required because the per-file route was added with autoStartup(false).
				getCamelContext().getRouteController().startRoute(routeId);
				// The latch is shared through a header so the waiting step and onCompletion can
				// both find it; set only once the per-file route that counts it down runs.
				sftpExchange.getIn().setHeader("synchronizer", synchronizer);
			})
			.process(exchange -> {
				// Holds the SFTP consumer thread until the per-file route finishes, so the file is
				// done before the SFTP exchange completes.
				final CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
				if (synchronizer != null) {
					synchronizer.await();
				}
			});
	}



}
