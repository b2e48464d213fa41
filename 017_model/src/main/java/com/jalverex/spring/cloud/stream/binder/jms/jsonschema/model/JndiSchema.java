/*
 * Describes the JNDI lookup used to obtain the JMS connection factory: the initial context
 * properties, the factory's lookup name and the credentials for it, each mapped to a
 * jms-binder.jndi property. JsonPropertyOrder fixes the field order as context, factory name,
 * user, password rather than leaving it to the order in which the getters are discovered.
 */
package com.jalverex.spring.cloud.stream.binder.jms.jsonschema.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaSensitivity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema(title = "JNDI Lookup")
@JsonPropertyOrder({"context", "nameForCF", "userForCF", "passwordForCF"})
public interface JndiSchema {

    @Schema(title = "JNDI Context", requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "jms-binder.jndi.context")
    default Map<String, String> getContext() {
        // Map.of builds an immutable map holding the two standard JNDI keys for the initial
        // context factory and provider URL, so the required context starts with both keys present.
        return Map.of(
                "java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory",
                "java.naming.provider.url", "file:/path/to/file");
    }

    @Schema(title = "Connection Factory Name", requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "jms-binder.jndi.connection-factory.name")
    String getNameForCF();

    @Schema(title = "Username",
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The username to authenticate with IBM MQ.")
    @SolacePropertySchema(configurationProperty = "jms-binder.jndi.connection-factory.user")
    String getUserForCF();

    // SECRET sensitivity flags only the password in the schema; the username carries no such mark.
    @Schema(title = "Password",
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The password to authenticate with IBM MQ.")
    @SolacePropertySchema(configurationProperty = "jms-binder.jndi.connection-factory.password",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPasswordForCF();
}
