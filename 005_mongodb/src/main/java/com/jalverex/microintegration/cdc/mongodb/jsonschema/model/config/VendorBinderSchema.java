/*
 * Describes the single binder-level configuration for the MongoDB change-stream source as
 * annotated getters, from which JSON schema metadata and configuration keys are declared. The
 * top-level properties cover checkpoint storage, the connection string, delete filtering,
 * authentication and extra query parameters. Each annotated getter names the key its value maps
 * to. Authentication is a choice between two nested shapes, BasicAuthentication and
 * SslCertificateAuthentication, listed in oneOf. Both shapes map user, password and auth source
 * onto the same three keys, and the SSL shape adds keystore, truststore and hostname settings on
 * top of them. Default methods carry the fallback values.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.github.imifou.jsonschema.module.addon.annotation.JSData;
import com.github.imifou.jsonschema.module.addon.annotation.JsonSchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaSensitivity;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * Marked as a singleton root schema. Jackson orders the listed properties by this list rather than
 * by declaration order, so lvqName and autoProvisionLvq come last even though they are declared
 * first. The authentication entry has no configuration key of its own; its nested members carry
 * the keys.
 */
@RootConfigSchema(repeatability = RootConfigSchema.Repeatability.SINGLETON)
@Schema(title = "MongoDB CDC Configuration Properties")
@JsonPropertyOrder({
    "mongodbConnectionString", 
    "skipDeleteEvents", 
    "authentication", 
    "additionalProperties", 
    "lvqName", 
    "autoProvisionLvq"
})
public interface VendorBinderSchema {

    // --- Checkpoint Properties ---

    @Schema(
            title = "Checkpoint Queue",
            description = "The name of the Last Value Queue to use as checkpoint storage.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "solace.mongocdc.checkpoint.lvqName")
    String getLvqName();

    // Defaults to false, so creating the checkpoint queue named by the required lvqName property
    // is opt-in.
    @Schema(
            title = "Auto Create Checkpoint Queue",
            description = "Automatically create the checkpoint queue if it does not exist.")
    @SolacePropertySchema(configurationProperty = "solace.mongocdc.checkpoint.autoProvisionLvq")
    default boolean getAutoProvisionLvq() {
        return false;
    }
    
    
    // --- MongoDB Connection & Authentication ---

    @Schema(
            title = "MongoDB Connection String",
            description = "The connection string URI for MongoDB. " +
                    "Do not include the username and password within the URL. " +
                    "Format: mongodb://host:port/?replicaSet=rsName",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "mongodb+srv://cluster0.xxxxxxx.mongodb.net/?appName=Cluster0")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbConnectionString")
    String getMongodbConnectionString();

    // Defaults to true, so delete events are skipped unless this is explicitly set to false. This
    // is the reverse of the opt-in default for the checkpoint queue above.
    @Schema(
            title = "Skip Delete Events",
            description = "Skip the processing of delete events from the database change stream.")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.skipDeleteEvents")
    default boolean getSkipDeleteEvents() {
        return true;
    }

    // --- Authentication Objects ---

    @Schema(
            title = "Authentication",
            description = "The authentication scheme to use when connecting to MongoDB.",
            oneOf = { BasicAuthentication.class, SslCertificateAuthentication.class },
            requiredMode = Schema.RequiredMode.REQUIRED)
    Object getAuthentication();

    // This key is the common prefix of the connection string, delete-filter and every
    // authentication key in this file; each of those appends one parameter name to it. For
    // example, the connection string sits at the key ending in
    // query-parameters.mongodbConnectionString.
    @Schema(
            title = "Additional Properties",
            description = "Additional properties for the MongoDb database.")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters")
    Map<String, String> getAdditionalProperties();

    // --- Inner Interfaces ---

    @Schema(title = "Basic Authentication")
    @JsonPropertyOrder({
        "mongodbUser",
        "mongodbPassword",
        "mongodbAuthsource"
    })
    public interface BasicAuthentication {

        // First of the two oneOf branches of getAuthentication. Its user key is the same one the
        // SSL branch uses, so switching branches keeps this key and only changes which other
        // parameters accompany it.
        @Schema(
                title = "Username",
                description = "The user to authenticate with MongoDB database.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbUser")
        String getMongodbUser();

        // Flagged SECRET. getMongodbPasswordSsl uses the same key and the same flag, so either
        // branch writes the password to one place.
        @Schema(
                title = "Password",
                description = "The password to authenticate with MongoDB database.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbPassword",
                sensitivity = SolaceSchemaSensitivity.SECRET)
        String getMongodbPassword();

        // Required in the schema but backed by the default admin. The SSL branch declares the same
        // default on the same key, so both branches fall back to admin.
        @Schema(
                title = "Auth Source",
                description = "The authentication source database.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbAuthsource")
        default String getMongodbAuthsource() {
            return "admin";
        }
    }

    // Second oneOf branch. Its first three members reuse the basic branch's keys under getter
    // names ending in Ssl; the remaining members add SSL-specific keys.
    @Schema(title = "SSL Certificate Authentication")
    @JsonPropertyOrder({
        "mongodbUser",
        "mongodbPassword",
        "mongodbAuthsource",
        "mongodbSslEnabled",
        "mongodbSslValidateHostname",
        "mongodbSslKeystore",
        "mongodbSslKeystoreType",
        "mongodbSslKeystorePassword",
        "mongodbSslTruststore",
        "mongodbSslTruststoreType",
        "mongodbSslTruststorePassword"
    })
    public interface SslCertificateAuthentication {

        @Schema(
                title = "Username",
                description = "The user to authenticate with MongoDB.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbUser")
        String getMongodbUserSsl();

        @Schema(
                title = "Password",
                description = "The password to authenticate with MongoDB database.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbPassword",
                sensitivity = SolaceSchemaSensitivity.SECRET)
        String getMongodbPasswordSsl();

        @Schema(
                title = "Auth Source",
                description = "The authentication source database.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbAuthsource")
        default String getMongodbAuthsourceSsl() {
            return "admin";
        }

        // Marked HIDDEN with a default of true, so choosing this branch carries SSL as enabled
        // without the user supplying the value.
        @Schema(
                title = "SSL Enabled",
                description = "Enable SSL connection to MongoDB.",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslEnabled",
                visibility = SolaceSchemaVisibility.HIDDEN)
        default boolean getMongodbSslEnabled() {
            return true;
        }

        // Optional with a default of true, so hostname validation is turned off only by an
        // explicit false.
        @Schema(
                title = "Validate Certificate Hostnames (recommended)",
                description = "Validate hostname against server certificate's hostname.")
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslValidateHostname")
        default boolean getMongodbSslValidateHostname() {
            return true;
        }

        // Schema format file together with contentMediaType application/octet-stream describes
        // this string as binary file content, and it is flagged SECRET. The truststore below uses
        // the same three annotations.
        @Schema(
                title = "SSL Keystore",
                description = "The keystore file containing the client certificate.",
                format = "file",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @JsonSchema(metadata = @JSData(key = "contentMediaType", value = "application/octet-stream"))
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslKeystore",
                sensitivity = SolaceSchemaSensitivity.SECRET)
        String getMongodbSslKeystore();

        // Restricted to JKS or PKCS12 through allowableValues. The truststore type offers the same
        // two choices on its own key, so the two types can differ.
        @Schema(
                title = "Keystore Type",
                description = "The type of the SSL keystore.",
                allowableValues = {"JKS", "PKCS12"},
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslKeystoreType")
        String getMongodbSslKeystoreType();

        // Not required, unlike the keystore itself, yet still flagged SECRET. The truststore
        // password follows the same pattern.
        @Schema(
                title = "Keystore Password",
                description = "The password for the SSL keystore.")
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslKeystorePassword",
                sensitivity = SolaceSchemaSensitivity.SECRET)
        String getMongodbSslKeystorePassword();

        @Schema(
                title = "SSL Truststore",
                description = "The truststore file containing trusted certificates.",
                format = "file",
                requiredMode = Schema.RequiredMode.REQUIRED)
        @JsonSchema(metadata = @JSData(key = "contentMediaType", value = "application/octet-stream"))
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslTruststore",
                sensitivity = SolaceSchemaSensitivity.SECRET)
        String getMongodbSslTruststore();

        @Schema(
                title = "Truststore Type",
                description = "The type of the SSL truststore.",
                allowableValues = {"JKS", "PKCS12"},
                requiredMode = Schema.RequiredMode.REQUIRED)
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslTruststoreType")
        String getMongodbSslTruststoreType();

        // Last entry of the property order above. It is one of five SECRET-flagged members in this
        // branch: password, keystore, keystore password, truststore and truststore password.
        @Schema(
                title = "Truststore Password", 
                description = "The password for the SSL truststore.")
        @SolacePropertySchema(
                configurationProperty = "spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbSslTruststorePassword",
                sensitivity = SolaceSchemaSensitivity.SECRET)
        String getMongodbSslTruststorePassword();
    }
}
