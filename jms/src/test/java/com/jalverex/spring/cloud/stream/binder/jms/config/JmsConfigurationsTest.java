/*
 * Loads both JMS configurations into a test application context and checks which beans the
 * solace.connector-id property selects. IBMMQ builds an MQ connection factory from the ibm.mq
 * settings. ORACLEAQ builds an Oracle data source, whose URL gains query parameters for the
 * properties file and wallet, plus an AQ connection factory. Any other id builds neither.
 */
package com.jalverex.spring.cloud.stream.binder.jms.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.jalverex.spring.cloud.stream.binder.jms.config.ibmmq.IBMMQJmsConfiguration;
import com.jalverex.spring.cloud.stream.binder.jms.config.oracleaq.OracleAQJmsConfiguration;

import jakarta.jms.ConnectionFactory;

import javax.sql.DataSource;

import oracle.jakarta.jms.AQjmsConnectionFactory;
import oracle.jdbc.datasource.impl.OracleDataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.annotation.UserConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class JmsConfigurationsTest {

    /**
     * Oracle thin URL with no query string, so the first added parameter starts with ?.
     */
    private static final String URL = "jdbc:oracle:thin:@//127.0.0.1:1521/FREEPDB1";

    /**
     * Both configurations are present in every run; the connector id decides which one contributes
     * beans.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(UserConfigurations.of(IBMMQJmsConfiguration.class, OracleAQJmsConfiguration.class));

    @Test
    void ibmMqConnectionFactoryIsBuiltFromIbmMqSettings() {
        runner.withPropertyValues("solace.connector-id=IBMMQ",
                        "ibm.mq.queue-manager=QM1", "ibm.mq.channel=DEV.APP.SVRCONN",
                        "ibm.mq.conn-name=127.0.0.1(1414)", "ibm.mq.client-id=client-1")
                .run(context -> {
                    // Exactly one ConnectionFactory and no DataSource, so the Oracle side stays
                    // off for IBMMQ.
                    assertThat(context).hasSingleBean(ConnectionFactory.class).doesNotHaveBean(DataSource.class);
                    MQConnectionFactory factory = context.getBean(MQConnectionFactory.class);
                    assertThat(factory.getQueueManager()).isEqualTo("QM1");
                    assertThat(factory.getChannel()).isEqualTo("DEV.APP.SVRCONN");
                    // conn-name, given in host(port) form, becomes the connection name list.
                    assertThat(factory.getConnectionNameList()).isEqualTo("127.0.0.1(1414)");
                    assertThat(factory.getClientID()).isEqualTo("client-1");
                });
    }

    @Test
    void oracleAqDataSourceUrlCarriesPropertiesFileAndWallet() {
        runner.withPropertyValues("solace.connector-id=ORACLEAQ", "spring.datasource.url=" + URL,
                        "spring.datasource.username=aq", "spring.datasource.password=secret",
                        "solace.oracle-aq.additional-properties-file=file:/etc/ojdbc.properties",
                        "solace.oracle-aq.wallet-file=/etc/wallet.zip")
                .run(context -> {
                    OracleDataSource dataSource = context.getBean(OracleDataSource.class);
                    assertThat(dataSource.getURL()).isEqualTo(URL
                            + "?oracle.jdbc.config.file=file:///etc/ojdbc.properties&wallet_location=/etc/wallet.zip");
                    assertThat(dataSource.getUser()).isEqualTo("aq");
                    // For ORACLEAQ the ConnectionFactory bean is the Oracle AQ type.
                    assertThat(context).getBean(ConnectionFactory.class).isInstanceOf(AQjmsConnectionFactory.class);
                });
        // an existing query string is extended with &
        runner.withPropertyValues("solace.connector-id=ORACLEAQ", "spring.datasource.url=" + URL + "?a=b",
                        "solace.oracle-aq.wallet-file=/etc/wallet.zip")
                .run(context -> assertThat(context.getBean(OracleDataSource.class).getURL())
                        .isEqualTo(URL + "?a=b&wallet_location=/etc/wallet.zip"));
    }

    @Test
    void otherConnectorIdCreatesNeither() {
        // MQTT matches neither configuration, so even with datasource and queue manager settings
        // the context starts with no ConnectionFactory or DataSource.
        runner.withPropertyValues("solace.connector-id=MQTT", "spring.datasource.url=" + URL,
                        "ibm.mq.queue-manager=QM1")
                .run(context -> assertThat(context).hasNotFailed()
                        .doesNotHaveBean(ConnectionFactory.class).doesNotHaveBean(DataSource.class));
    }
}
