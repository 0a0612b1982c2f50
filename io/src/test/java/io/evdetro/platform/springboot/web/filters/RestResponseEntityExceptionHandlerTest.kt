/*
 * Calls the global error handler directly, with a mock request and a MockEnvironment whose active
 * profiles each call picks. It then checks the status code and the body map. It covers the status
 * for each error type, the errors field, unwrapping of reflection and proxy wrappers, and what the
 * prod profile hides.
 */
package io.evdetro.platform.springboot.web.filters

import io.evdetro.platform.core.error.AccessDeniedError
import io.evdetro.platform.core.error.ConflictException
import io.evdetro.platform.core.error.InvalidTokenException
import io.evdetro.platform.core.error.ResourceNotFoundError
import io.evdetro.platform.core.error.TechnicalException
import io.evdetro.platform.core.error.UnauthorizedError
import io.evdetro.platform.core.error.ValidationError
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus
import org.springframework.mock.env.MockEnvironment
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.security.access.AccessDeniedException
import org.springframework.web.context.request.ServletWebRequest
import org.springframework.web.server.ResponseStatusException

class RestResponseEntityExceptionHandlerTest {

    /**
     * Each call builds a fresh handler, so profiles from one call never leak into another.
     */
    private fun handle(error: Throwable, vararg profiles: String): Pair<Int, Map<*, *>> {
        val handler = RestResponseEntityExceptionHandler()
        // Set before handling, since the body depends on the active profiles.
        handler.environment = MockEnvironment().apply { setActiveProfiles(*profiles) }
        val response = handler.handleGlobalErrors(error, ServletWebRequest(MockHttpServletRequest()))
        return response.statusCodeValue to response.body as Map<*, *>
    }

    @Test
    fun `each error type answers its status`() {
        // Exceptions the handler does not name, such as IllegalStateException here, fall to 400
        // rather than 500.
        mapOf(
            ValidationError("invalid", mapOf()) to 400,
            ConflictException("taken") to 409,
            ResponseStatusException(HttpStatus.I_AM_A_TEAPOT) to 418,
            AccessDeniedError("denied") to 403,
            AccessDeniedException("denied") to 403,
            UnauthorizedError("who") to 401,
            InvalidTokenException("bad") to 401,
            ResourceNotFoundError("none") to 404,
            TechnicalException("broken") to 500,
            IllegalStateException("odd") to 400
        ).forEach { (error, status) -> assertEquals(status, handle(error).first, error.javaClass.simpleName) }
    }

    @Test
    fun `a validation error lists its errors`() {
        val (_, body) = handle(ValidationError("invalid", mapOf("name" to "must not be blank")))
        assertEquals(mapOf("name" to "must not be blank"), body["errors"])
    }

    @Test
    fun `an exception wrapped by a proxy or by reflection is unwrapped first`() {
        // Two wrappers deep: the handler looks through both, and kind is the inner error's simple
        // class name.
        val (status, body) = handle(UndeclaredThrowableException(InvocationTargetException(ResourceNotFoundError("none"))))
        assertEquals(404, status)
        assertEquals("ResourceNotFoundError", body["kind"])
    }

    @Test
    fun `under prod a technical error hides its message and trace, a functional error keeps its message`() {
        // With no profile active, the message and the trace are both kept.
        val (_, dev) = handle(TechnicalException("database down"))
        assertEquals("database down", dev["message"])
        assertTrue(dev.containsKey("trace"))
        val (_, prod) = handle(TechnicalException("database down"), "prod")
        // Under prod a technical error gets a fixed hint instead of its message, and no trace.
        assertEquals("Please check the logs to see the detail of the error.", prod["message"])
        assertFalse(prod.containsKey("trace"))
        // Functional errors keep their message even under prod.
        assertEquals("none", handle(ResourceNotFoundError("none"), "prod").second["message"])
    }
}
