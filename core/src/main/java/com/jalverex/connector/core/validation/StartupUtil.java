package com.jalverex.connector.core.validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StartupUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupUtil.class);

    private StartupUtil() {
    }

    /**
     * No banner resource exists: the application's name is logged in its place.
     */
    public static void setBanner(Class<?> applicationClass) {
        // Only the simple class name is logged, at info level, e.g. "Starting MyApplication".
        LOGGER.info("Starting {}", applicationClass.getSimpleName());
    }
}
