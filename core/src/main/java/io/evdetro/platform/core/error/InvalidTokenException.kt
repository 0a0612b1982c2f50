/*
 * Functional error thrown for a missing Bearer scheme or a bad token.
 */
package io.evdetro.platform.core.error

class InvalidTokenException(message: String?) : FunctionalError(message)
