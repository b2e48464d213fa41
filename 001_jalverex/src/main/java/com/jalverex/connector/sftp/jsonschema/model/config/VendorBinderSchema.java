/*
 * Declares the binder-level checkpoint store settings. These are the name of the Last Value Queue
 * that holds checkpoints and whether to create that queue when it is absent, each mapped to a
 * camel-binder.checkpoint key.
 */
package com.jalverex.connector.sftp.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

@RootConfigSchema(
        repeatability = RootConfigSchema.Repeatability.SINGLETON
)
@Schema(
    title = "Checkpoint Store Configuration"
)
@JsonPropertyOrder({"lvqName", "autoProvisionLvq"})
public interface VendorBinderSchema {

    // The pattern needs at least one character and rejects any comma.
    @Schema(title = "Checkpoint Queue",
            description = "The name of the Last Value Queue to use as checkpoint storage.",
            requiredMode = Schema.RequiredMode.REQUIRED,
            pattern = "^[^,]+$")
    @SolacePropertySchema(
            configurationProperty = "camel-binder.checkpoint.lvqName"
            )
    String getLvqName();

    // Optional in the form; as a primitive boolean it can never be null.
    @Schema(title = "Auto Create Checkpoint Queue",
            description = "Automatically create the checkpoint queue if it does not exist.",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @SolacePropertySchema(
            configurationProperty = "camel-binder.checkpoint.autoProvisionLvq"
            )
    boolean getAutoProvisionLvq();

}
