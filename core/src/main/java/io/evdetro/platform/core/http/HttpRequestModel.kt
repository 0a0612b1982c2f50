package io.evdetro.platform.core.http

import io.evdetro.platform.core.error.InvalidTokenException
import javax.servlet.ServletRequest
import javax.servlet.http.HttpServletRequest

/**
 * What the platform reads from an HTTP request. Paths are taken without the context path.
 */
class HttpRequestModel(request: ServletRequest) {

    companion object {
        private val STATIC_EXTENSIONS = listOf(".html", ".css", ".js", ".map", ".png", ".jpg", ".gif", ".svg", ".ico", ".woff", ".woff2")
    }

    private val http = request as HttpServletRequest

    private val path = http.requestURI.removePrefix(http.contextPath)

    val isOptions: Boolean
        get() = http.method == "OPTIONS"

    val isStaticResourceRequest: Boolean
        get() = uriMatches("/webjars") || STATIC_EXTENSIONS.any { path.endsWith(it) }

    val isOpenAPIRequest: Boolean
        get() = uriMatches("/v3/api-docs") || uriMatches("/swagger-ui")

    val isActuatorRequest: Boolean
        get() = uriMatches("/actuator")

    /**
     * True for the path itself and any path below it.
     */
    fun uriMatches(prefix: String): Boolean = path == prefix || path.startsWith("$prefix/")

    fun lookupTenantId(): String? = http.getHeader("X-Tenant-Id")

    val authorizationHeader: AuthorizationHeader?
        get() = http.getHeader("Authorization")?.let { AuthorizationHeader(it) }

    class AuthorizationHeader(private val value: String) {

        /**
         * @throws InvalidTokenException when the header holds another scheme than Bearer
         */
        val bearerToken: String
            get() = if (value.startsWith("Bearer ")) value.removePrefix("Bearer ") else throw InvalidTokenException("bearer.token.expected")
    }
}
