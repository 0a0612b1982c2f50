package io.evdetro.platform.core.actions

/**
 * Runs the use case of the given name. The application hands it in as a bean.
 */
interface UseCaseDispatcher {
    fun send(useCase: String, payload: Any?): Any
}
