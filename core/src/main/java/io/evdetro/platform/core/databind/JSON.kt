/*
 * Writes values as JSON text through one shared, Kotlin-aware Jackson mapper.
 */
package io.evdetro.platform.core.databind

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object JSON {

    private val mapper = jacksonObjectMapper()

    fun serialize(value: Any): String = mapper.writeValueAsString(value)
}
