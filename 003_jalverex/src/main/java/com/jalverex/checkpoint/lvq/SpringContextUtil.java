/*
 * Holds the Spring ApplicationContext in a static field so code created outside Spring, such as
 * the offset store's configure, can fetch beans by type. Only the first context handed over is
 * kept until clear resets it, and getBean before that throws IllegalStateException.
 */
package com.jalverex.checkpoint.lvq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Utility class to retrieve a Spring bean
 */
public class SpringContextUtil implements ApplicationContextAware {
    private static final Logger LOG = LoggerFactory.getLogger(SpringContextUtil.class);
    private static ApplicationContext context;

    public static <T> T getBean(Class<T> beanClass) {
        if (context == null) {
            throw new IllegalStateException("ApplicationContext is not initialized yet!");
        }
        return context.getBean(beanClass);
    }

    public static void clear() {
        context = null;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        if (context == null) {
            context = applicationContext;
            LOG.debug("ApplicationContext has been initialized successfully.");
        }
    }
}
