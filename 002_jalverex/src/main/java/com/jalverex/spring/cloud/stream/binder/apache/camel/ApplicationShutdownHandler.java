/*
 * On context shutdown, deletes the local work directory under the JVM temp directory and then
 * closes the pub/sub, which publishes its last checkpoints and closes its session.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class ApplicationShutdownHandler implements DisposableBean {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final SolaceLvqPubSub solaceLvqPubSub;

    public ApplicationShutdownHandler(SolaceLvqPubSub solaceLvqPubSub) {
        this.solaceLvqPubSub = solaceLvqPubSub;
    }

    @Override
    public void destroy() throws Exception {
        log.info("Application is shutting down. Cleaning up resources.");
        // Null when the temp directory property cannot be read, in which case the delete is
        // skipped and only the close runs.
        final String defaultLocalWorkDirectory = FileUtils.getDefaultLocalWorkDirectory();

        try {
            if (defaultLocalWorkDirectory != null) {
                log.info("Deleting local work directory: {}", defaultLocalWorkDirectory);
                // A missing directory returns quietly; a failed delete throws, but the close below
                // still runs.
                FileUtils.deleteDirectory(Path.of(defaultLocalWorkDirectory));
            }
        } finally {
            // The pub/sub is closed after the directory is removed, also when the delete fails.
            if (this.solaceLvqPubSub != null) {
                log.info("Closing Solace LVQ PubSub");
                this.solaceLvqPubSub.close();
            }
        }
    }

}
