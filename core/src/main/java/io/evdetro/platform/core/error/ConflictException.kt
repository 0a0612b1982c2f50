/*
 * Functional error for a conflicting request; the handler test expects 409.
 */
package io.evdetro.platform.core.error

class ConflictException(message: String?) : FunctionalError(message)
