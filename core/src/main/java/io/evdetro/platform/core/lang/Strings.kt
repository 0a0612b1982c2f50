/*
 * Null-tolerant blank check: true for null, empty or whitespace-only text.
 */
package io.evdetro.platform.core.lang

object Strings {

    fun isBlank(value: String?): Boolean = value.isNullOrBlank()
}
