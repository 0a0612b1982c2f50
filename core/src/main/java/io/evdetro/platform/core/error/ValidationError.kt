package io.evdetro.platform.core.error

/**
 * errors maps each invalid field to its message.
 */
class ValidationError(message: String?, val errors: Map<String, String>) : FunctionalError(message)
