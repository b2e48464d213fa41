package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategy;
import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.FileConstants;
import org.apache.camel.impl.engine.AbstractCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.SplitDefinition;
import org.apache.camel.resume.ResumeStrategy;
import org.apache.camel.support.builder.Namespaces;
import org.json.XML;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * The SFtpXMLFileConsumerRouteBuilder class extends the BaseConsumerRouteBuilder class to consume XML files from
 * a remote SFTP server. The consumed XML file can be parsed using the configured XPath and/or converted to JSON.
 *
 */

public class SFtpXMLFileConsumerRouteBuilder extends BaseConsumerRouteBuilder {

	/**
	 * Constructs a new SFtpXMLFileConsumerRouteBuilder with the given parameters.
	 *
	 * @param destination                        the destination
	 * @param group                              the group
	 * @param extendedConsumerProperties         the extended consumer properties
	 * @param camelRouteInfo                     the Camel route information
	 * @param camelErrorRouteInfo                the Camel error route information
	 * @param camelEndpointUriProvider           the Camel endpoint URI provider
	 * @param solaceLvqResumeStrategyConfiguration the Solace LVQ resume strategy configuration
	 * @param solaceLVQResumePubSub              the Solace LVQ resume pub/sub
	 */
	public SFtpXMLFileConsumerRouteBuilder(String destination, String group, ExtendedConsumerProperties<CamelConsumerProperties> extendedConsumerProperties, CamelRouteInfo camelRouteInfo, CamelRouteInfo camelErrorRouteInfo, CamelEndpointUriProvider camelEndpointUriProvider, SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration, SolaceLvqPubSub solaceLVQResumePubSub) {
		super(destination, group, extendedConsumerProperties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider, solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub);
	}

	/**
	 * Configures the route to consume XML files from a remote SFTP server.
	 */
	@Override
	public void configure() {
		String xPath = customQueryParams.getXPath();
		Objects.requireNonNull(xPath, "xPath must be specified");
		ResumeStrategy resumeStrategy = new SolaceLvqResumeStrategy(solaceLvqResumeStrategyConfiguration, solaceLVQResumePubSub, bindingName);

		String localWorkDirectory = super.getLocalWorkDirectory();
		String sftpEndpointUri = super.getSftpEndpointUri();
		from(sftpEndpointUri).routeId(camelRouteInfo.routeId())
				.autoStartup(false)
				.log(LoggingLevel.INFO, "Downloading file ${file:name}")
				.onCompletion().process(
						exchange -> {
							// Waits again for the per-file route before removing it; if the header
							// is absent (no file reached the processor), removal proceeds
							// immediately.
							CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
							if (synchronizer != null) {
								synchronizer.await();
							}
							// Stop and remove the per-file processing route once the file has been handled
							String fileName = exchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
							// Must match the id built when the per-file route is added; file names
							// are used verbatim, so two files with the same name in one poll would
							// share a route id.
							String routeId = String.format("file-processing-route-%s", fileName);
							this.getCamelContext().getRouteController().stopRoute(routeId);
							// Only AbstractCamelContext exposes removeRoute here; with another
							// context type the stopped route stays registered and a later file of
							// the same name would collide on its id.
							if (this.getCamelContext() instanceof AbstractCamelContext abstractCamelContext) {
								abstractCamelContext.removeRoute(routeId);
							}
						})
				.end()
				.process(new FileSizeProcessor(customQueryParams.getMaxFileSize()))
				.to(localWorkDirectory)
				.log(LoggingLevel.INFO, "Downloaded file ${file:name}")
				.end().process(sftpExchange -> {
					// The SFTP route blocks on this latch until the per-file route's onCompletion
					// counts it down, so the remote file is not completed before its local copy
					// has been split and sent.
					CountDownLatch synchronizer = new CountDownLatch(1);
					String filePath = sftpExchange.getIn().getHeader(FileConstants.FILE_ABSOLUTE_PATH, String.class);
					Long lastModified = sftpExchange.getIn().getHeader(Exchange.FILE_LAST_MODIFIED, Long.class);
					String fileName = sftpExchange.getIn().getHeader(Exchange.FILE_NAME, String.class);
					String routeId = String.format("file-processing-route-%s", fileName);
					log.info("Processing file: {}", fileName);
					// delete=true removes the local copy after processing; fileName keeps the
					// per-file route to this file, not to other files left in the work directory.
					String localFileEndpointUri = restrictToDownloadedFile(localWorkDirectory + "?delete=true&includeHiddenFiles=false&recursive=true&initialDelay=10&delay=10000", sftpExchange);
					this.getCamelContext().addRoutes(new RouteBuilder() {
						@Override
						public void configure() throws Exception {
							// handled(false) keeps the exception on the local exchange, so the
							// split stops or continues per stopOnException and the error is not
							// swallowed.
							onException(Throwable.class)
									.handled(false)
									.process(exchange -> {
										Exception ex = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
										log.error("Error Processing File: {} > {}", fileName, ex.getMessage());
										// Failing the SFTP exchange here, rather than only the
										// local one, lets the SFTP consumer roll back so the
										// remote file is left for a later poll instead of being
										// treated as consumed.
										sftpExchange.setException(ex);
										sftpExchange.setRollbackOnly(true);
									});
							RouteDefinition xmlFileRoute = from(localFileEndpointUri);
							xmlFileRoute.routeId(routeId).autoStartup(false)
									.onCompletion()
									.process(exchange -> {
										synchronizer.countDown();
									})
									.end()
									.process(new CheckpointRestoringProcessor());
							SplitDefinition splitDefinition = createSplitDefinition(xmlFileRoute, xPath);
							// Resumable with intermittent(true) so the LVQ-backed strategy records
							// progress per element and a restarted route resumes mid-file.
							splitDefinition.resumable()
									.intermittent(true)
									.resumeStrategy(resumeStrategy)
									.process(new ResumeProcessor(bindingName, resumeStrategy))
									.process(exchange -> convertXmlElement(exchange, filePath, lastModified))
									.to(camelRouteInfo.directEndpointUri())
									.end(); // split
						}
					});

					// The per-file route is added with autoStartup(false) and started explicitly,
					// since routes added at runtime are not otherwise started here.
					this.getCamelContext().getRouteController().startRoute(routeId);
					// Set only once the per-file route that counts the latch down runs, so a failure
					// above leaves nothing for onCompletion to wait for.
					sftpExchange.getIn().setHeader("synchronizer", synchronizer);

				}).process(exchange -> {
					CountDownLatch synchronizer = exchange.getIn().getHeader("synchronizer", CountDownLatch.class);
					if (synchronizer != null) {
						synchronizer.await();
					}
				});
	}

	private SplitDefinition createSplitDefinition(RouteDefinition xmlFileRoute, String xPath) {
		// Any path other than "/" is streamed with xtokenize so large files are not loaded whole;
		// "/" selects the root through xpath, which cannot be tokenized.
		if (!"/".equalsIgnoreCase(xPath)) {
			return xmlFileRoute.split()
					.xtokenize(xPath, new Namespaces("ns", ""))
					.streaming()
					.stopOnException(customQueryParams.isStopOnException());
		} else {
			return xmlFileRoute.split()
					.xpath(xPath)
					.streaming()
					.stopOnException(customQueryParams.isStopOnException());
		}
	}

	private void convertXmlElement(Exchange exchange, String filePath, Long lastModified) {
		String xmlElement = exchange.getIn().getBody(String.class);
		// Split exchanges come from the local copy, so the remote path and modification time
		// captured from the SFTP exchange are copied onto each element.
		exchange.getIn().setHeader(FileConstants.FILE_ABSOLUTE_PATH, filePath);
		exchange.getIn().setHeader(Exchange.FILE_LAST_MODIFIED, lastModified);
		if ("json".equalsIgnoreCase(customQueryParams.getPayloadFormat())) {
			try {
				// On conversion failure the error is only logged and the body stays the original
				// XML, so that element is still sent downstream as XML.
				String jsonObject = XML.toJSONObject(xmlElement).toString();
				exchange.getIn().setBody(jsonObject);
			} catch (Exception e) {
				log.error("Error converting XML to JSON", e);
			}
		} else {
			exchange.getIn().setBody(xmlElement);
		}

	}
}
