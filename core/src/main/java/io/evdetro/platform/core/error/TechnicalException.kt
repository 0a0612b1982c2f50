package io.evdetro.platform.core.error

/**
 * A fault of the system rather than of the request, so its message is not shown in production.
 */
class TechnicalException(message: String?) : RuntimeException(message)
