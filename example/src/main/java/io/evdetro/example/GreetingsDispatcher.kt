/*
 * Serves two use cases from one in-memory counter shared by all requests. greet raises the counter
 * and answers a message, and greetings.count reads the counter. Any other use case name fails as
 * not found.
 */
package io.evdetro.example

import io.evdetro.example.api.GreetingRequest
import io.evdetro.platform.core.actions.UseCaseDispatcher
import io.evdetro.platform.core.error.ResourceNotFoundError
import java.util.concurrent.atomic.AtomicInteger
import org.springframework.stereotype.Component

/**
 * Runs the use cases behind the endpoints of the api package.
 */
@Component
class GreetingsDispatcher : UseCaseDispatcher {

    /**
     * Atomic, so concurrent greet calls never lose an increment.
     */
    private val greetings = AtomicInteger()

    override fun send(useCase: String, payload: Any?): Any = when (useCase) {
        "greet" -> {
            greetings.incrementAndGet()
            mapOf("message" to "Hello, ${(payload as GreetingRequest).name}!")
        }
        "greetings.count" -> mapOf("count" to greetings.get())
        else -> throw ResourceNotFoundError("use.case.not.found")
    }
}
