/*
 * Starts the Spring Boot application for the MongoDB CDC integration. @Import adds the Camel
 * config, connector config and error-handling config classes to the context alongside component
 * scanning.
 */
package com.jalverex.microintegration.cdc.mongodb;

import com.jalverex.spring.cloud.stream.binder.apache.camel.CamelConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import({CamelConfig.class, ConnectorConfigs.class, ErrorHandlingConfig.class})
public class MongocdcMicroIntegration {

	public static void main(String[] args) {
		SpringApplication.run(MongocdcMicroIntegration.class, args);
	}

}
