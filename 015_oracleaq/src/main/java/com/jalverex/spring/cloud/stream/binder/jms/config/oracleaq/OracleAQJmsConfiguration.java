/*
 * Active only when solace.connector-id is ORACLEAQ, this builds an Oracle JDBC DataSource from
 * Spring's datasource settings, then an Oracle AQ JMS ConnectionFactory over it. The JDBC URL gets
 * query parameters for an optional extra driver-properties file and an optional client wallet.
 * Each bean is made only if no bean of its type exists, so the connection factory wraps whichever
 * DataSource the context holds.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;

import javax.sql.DataSource;

import oracle.jakarta.jms.AQjmsFactory;
import oracle.jdbc.datasource.impl.OracleDataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "solace", name = "connector-id", havingValue = "ORACLEAQ")
@EnableConfigurationProperties({ DataSourceProperties.class, OracleAQCloudConfigurationProperties.class})
public class OracleAQJmsConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DataSource dataSource(DataSourceProperties properties, OracleAQCloudConfigurationProperties oracleAQCloudProperties) {
        // The configured URL must be non-null, since both the builder and the contains check
        // dereference it.
        var urlBuilder = new StringBuilder(properties.getUrl());

        boolean hasQueryParam = properties.getUrl().contains("?");
        String additionalPropertiesFile = oracleAQCloudProperties.getAdditionalPropertiesFile();
        if (additionalPropertiesFile != null) {
            // turns something like file:/path/to/config.file
            // into file:///path/to/config.file
            additionalPropertiesFile = additionalPropertiesFile.replace("file:", "file://");
            String queryParam = "%s=%s".formatted("oracle.jdbc.config.file", additionalPropertiesFile);
            if (hasQueryParam) {
                urlBuilder.append("&").append(queryParam);
            } else {
                urlBuilder.append("?").append(queryParam);
                // Marks that a query string now exists, so the wallet parameter joins with &
                // instead of starting a second ?.
                hasQueryParam = true;
            }
        }

        String walletFile = oracleAQCloudProperties.getWalletFile();
        if (walletFile != null) {
            // Unlike the properties file, the wallet path is appended unchanged.
            String queryParam = "%s=%s".formatted("wallet_location", walletFile);
            if (hasQueryParam) {
                urlBuilder.append("&").append(queryParam);
            } else {
                urlBuilder.append("?").append(queryParam);
            }
        }

        var builder = DataSourceBuilder.create();
        builder.type(OracleDataSource.class)
                .url(urlBuilder.toString())
                .username(properties.getUsername())
                .password(properties.getPassword());
        return builder.build();
    }

    @Bean
    @ConditionalOnMissingBean
    public ConnectionFactory aqJmsConnectionFactory(DataSource ds) throws JMSException {
        // The AQ factory draws its database connections from the given DataSource.
        return AQjmsFactory.getConnectionFactory(ds);
    }
}
