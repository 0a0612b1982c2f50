/*
 * Functional error for something absent, such as an unknown use case.
 */
package io.evdetro.platform.core.error

class ResourceNotFoundError(message: String?) : FunctionalError(message)
