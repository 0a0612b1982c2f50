package io.evdetro.commons.core.model

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Serialized as its plain value.
 */
data class TenantId(@JsonValue val value: String) {

    companion object {
        val DEFAULT = TenantId("default")
    }
}
