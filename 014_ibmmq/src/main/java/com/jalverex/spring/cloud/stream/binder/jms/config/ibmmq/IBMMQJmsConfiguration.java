/*
 * Builds an IBM MQ JMS connection factory from the bound MQ properties, but only when the IBM MQ
 * classes are on the classpath and solace.connector-id is IBMMQ. It also exposes that factory's
 * client ID as a String bean named userConfiguredClientID.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config.ibmmq;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.mq.spring.boot.MQConfigurationProperties;
import com.ibm.mq.spring.boot.MQConnectionFactoryFactory;

import jakarta.jms.ConnectionFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass(MQConnectionFactory.class)
@ConditionalOnProperty(prefix = "solace", name = "connector-id", havingValue = "IBMMQ")
@EnableConfigurationProperties(MQConfigurationProperties.class)
public class IBMMQJmsConfiguration {
  /**
   * Backs off when any other ConnectionFactory bean is defined. SSL bundles may be absent, and are
   * handed to the IBM MQ factory builder either way.
   */
  @Bean
  @ConditionalOnMissingBean(ConnectionFactory.class)
  public ConnectionFactory mqConnectionFactory(
      MQConfigurationProperties mqConfigProperties,
      @Nullable SslBundles sslBundles) {
    MQConnectionFactoryFactory mqConnectionFactoryFactory = new MQConnectionFactoryFactory(
        mqConfigProperties, sslBundles, null);

    return mqConnectionFactoryFactory.createConnectionFactory(MQConnectionFactory.class);
  }

  @Bean(name = "userConfiguredClientID")
  public String userConfiguredClientID(@Nullable MQConnectionFactory mqConnectionFactory) {
    // hasText rejects null, empty and whitespace-only IDs such as "  ", so those fall through to
    // null, as does a missing factory.
    if (mqConnectionFactory != null && StringUtils.hasText(mqConnectionFactory.getClientID())) {
      return mqConnectionFactory.getClientID();
    }
    return null;
  }
}
