package com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Configuration properties for Oracle Cloud ATP Database (Autonomous Transaction Processing / AQ)
 */
@ConfigurationProperties(prefix = "solace.oracle-aq")
@Validated
public class OracleAQCloudConfigurationProperties {

    /**
     * Path to a file that contains additional Oracle Database JDBC driver properties.
     * Example: file:/path/to/oracle/additional/properties.ora
     */
    @Nullable
    private String additionalPropertiesFile;

    /**
     * Path to an Oracle Database client configuration wallet.
     * Example: file:/path/to/client/wallet.zip
     */
    @Nullable
    private String walletFile;

    /**
     * Null means no extra driver properties file; the DataSource then adds no
     * oracle.jdbc.config.file parameter to the URL.
     */
    @Nullable
    public String getAdditionalPropertiesFile() {
        return additionalPropertiesFile;
    }

    public void setAdditionalPropertiesFile(@Nullable String additionalPropertiesFile) {
        this.additionalPropertiesFile = additionalPropertiesFile;
    }

    /**
     * Null means no wallet; the value is appended to the JDBC URL as given, with no file:
     * rewriting, unlike the properties file.
     */
    @Nullable
    public String getWalletFile() {
        return walletFile;
    }

    public void setWalletFile(@Nullable String walletFile) {
        this.walletFile = walletFile;
    }
}
