/*
 * Functional error for refused access; the handler test expects 403.
 */
package io.evdetro.platform.core.error

class AccessDeniedError(message: String?) : FunctionalError(message)
