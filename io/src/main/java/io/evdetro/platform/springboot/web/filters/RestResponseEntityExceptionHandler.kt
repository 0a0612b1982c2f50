/*
 * Turns controller exceptions into JSON error bodies with timestamp, kind, status, message and a
 * prod flag. Bean-validation failures take handleMethodArgumentNotValid; every other Throwable
 * goes through handleGlobalErrors, which unwraps it, picks a status in deriveStatus and a message
 * in getErrorMessage, then builds the response in createErrorResponse. An active prod or
 * production profile hides stack traces and most raw messages.
 */
package io.evdetro.platform.springboot.web.filters

import io.evdetro.platform.core.error.AccessDeniedError
import io.evdetro.platform.core.error.ConflictException
import io.evdetro.platform.core.error.Errors
import io.evdetro.platform.core.error.FunctionalError
import io.evdetro.platform.core.error.InvalidTokenException
import io.evdetro.platform.core.error.ResourceNotFoundError
import io.evdetro.platform.core.error.TechnicalException
import io.evdetro.platform.core.error.UnauthorizedError
import io.evdetro.platform.core.error.ValidationError
import io.evdetro.platform.core.lang.Strings
import io.evdetro.platform.core.logging.Logger
import java.util.Date
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.core.env.Environment
import org.springframework.core.env.Profiles
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.context.request.WebRequest
import org.springframework.web.server.ResponseStatusException
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler
import org.springframework.web.util.NestedServletException

@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
class RestResponseEntityExceptionHandler : ResponseEntityExceptionHandler() {

    companion object {
        private val log = Logger.getLogger(RestResponseEntityExceptionHandler::class.java)
    }

    @Autowired
    lateinit var environment: Environment


    override fun handleMethodArgumentNotValid(ex: MethodArgumentNotValidException, headers: HttpHeaders, status: HttpStatus, request: WebRequest): ResponseEntity<Any> {
        // Read on every call; either profile name counts as production.
        val production = environment.acceptsProfiles(Profiles.of("prod", "production"))
        val errors: MutableMap<String, String> = LinkedHashMap()
        // Field errors come first, then global errors keyed by object name; a repeated key keeps
        // only the last message.
        for (error in ex.bindingResult.fieldErrors) {
            errors[error.field] = error.defaultMessage ?: "is invalid"
        }
        for (error in ex.bindingResult.globalErrors) {
            errors[error.objectName] = error.defaultMessage ?: "is invalid"
        }
        val body: MutableMap<String, Any?> = LinkedHashMap()
        body["timestamp"] = Date()
        body["kind"] = ValidationError::class.simpleName
        body["status"] = status.value()
        body["message"] = "VALIDATION_ERROR"
        body["prod"] = production
        body["errors"] = errors
        // Sent as 400 whatever status was passed in.
        return handleExceptionInternal(ex, body, headers, HttpStatus.BAD_REQUEST, request)
    }

    /**
     * This is a catch-all: Spring picks the closest exception type, so the base class's handlers
     * for specific Spring MVC exceptions still win over this one.
     */
    @ExceptionHandler(value = [Throwable::class, Exception::class])
    fun handleGlobalErrors(ex: Throwable, request: WebRequest): ResponseEntity<Any> {
        val production = environment.acceptsProfiles(Profiles.of("prod", "production"))

        var exception = Errors.unwrap(ex)

        // The cause replaces the servlet wrapper so that status and message reflect the underlying
        // error.
        if (exception is NestedServletException && exception.cause != null) {
            exception = exception.cause!!
        }


        val status = deriveStatus(exception)
        val message = getErrorMessage(exception.message, exception, production)

        return createErrorResponse(status, message, production, exception)
    }

    /**
     * Checks run in order and the first match wins, so a type that satisfies two checks gets the
     * earlier status.
     */
    private fun deriveStatus(exception: Throwable): HttpStatus {
        if (exception is ValidationError) {
            return HttpStatus.BAD_REQUEST
        }

        if (exception is ConflictException) {
            return HttpStatus.CONFLICT
        }

        if (exception is ResponseStatusException) {
            return exception.status
        }

        // The class-name test also matches Spring Security's AccessDeniedException without a type
        // dependency.
        if (exception is AccessDeniedError || exception.javaClass.simpleName.contains("AccessDeniedException")) {
            return HttpStatus.FORBIDDEN
        }

        if (exception is UnauthorizedError || exception is InvalidTokenException) {
            return HttpStatus.UNAUTHORIZED
        }

        if (exception is ResourceNotFoundError) {
            return HttpStatus.NOT_FOUND
        }

        if (exception is TechnicalException) {
            return HttpStatus.INTERNAL_SERVER_ERROR
        }


        // Any unrecognized exception, such as a plain IllegalStateException, maps to 400 rather
        // than 500.
        return HttpStatus.BAD_REQUEST
    }

    private fun createErrorResponse(status: HttpStatus, message: String?, production: Boolean, exception: Throwable): ResponseEntity<Any> {
        val body: MutableMap<String, Any?> = LinkedHashMap()
        body["timestamp"] = Date()
        body["kind"] = exception.javaClass.simpleName
        body["status"] = status.value()
        body["message"] = message
        body["prod"] = production
        if (exception is ValidationError) {
            body["errors"] = exception.errors
        } else if (!production && status != HttpStatus.UNAUTHORIZED && status != HttpStatus.FORBIDDEN) {
            body["trace"] = Errors.getStacktrace(exception).split("\n")
        }
        // Only 400 and 500 are logged, which includes every unrecognized exception.
        if (status == HttpStatus.BAD_REQUEST || status == HttpStatus.INTERNAL_SERVER_ERROR) {
            log.error(message, Errors.getStacktrace(exception))
        }



        return ResponseEntity<Any>(body, status)
    }

    /**
     * SQL checks run before the production check, so SQL-looking messages become SQL_ERROR in
     * every environment, while in production only FunctionalError messages pass unchanged.
     * Example: in prod, a TechnicalException saying 'cache failed' returns the log hint.
     */
    private fun getErrorMessage(message: String?, exception: Throwable, production: Boolean): String {
        if (Strings.isBlank(message)) {
            return "TECHNICAL_ERROR"
        }
        if (message!!.contains("Table") && message.contains("not found")) {
            return "SQL_ERROR"
        }
        if (message.contains("SQL statement")) {
            return "SQL_ERROR"
        }
        if (exception !is FunctionalError && production) {
            return "Please check the logs to see the detail of the error."
        }
        return message
    }


}
