package io.evdetro.platform.core.error

/**
 * Errors whose message may be shown to the caller, in production too.
 */
open class FunctionalError(message: String?) : RuntimeException(message)
