/*
 * Functional error for a caller whose authentication state is refused (401).
 */
package io.evdetro.platform.core.error

class UnauthorizedError(message: String?) : FunctionalError(message)
