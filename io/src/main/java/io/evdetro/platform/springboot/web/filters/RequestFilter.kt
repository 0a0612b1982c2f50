/*
 * Servlet filter that passes public requests straight on, answers 503 while the application isn't
 * ready, and otherwise builds a per-request context before continuing the chain. Tenant and token
 * data from HttpRequestModel go into a RequestContextImpl kept in RequestContextHolder, into
 * TenantContext, and into Spring Security's context as granted authorities. Token errors end the
 * request with 401.
 */
package io.evdetro.platform.springboot.web.filters

import io.evdetro.commons.core.model.AuthenticationType
import io.evdetro.commons.core.model.TenantId
import io.evdetro.platform.core.app.RequestContextHolder
import io.evdetro.platform.core.app.RequestContextImpl
import io.evdetro.platform.core.error.InvalidTokenException
import io.evdetro.platform.core.error.UnauthorizedError
import io.evdetro.platform.core.http.HttpRequestModel
import io.evdetro.platform.core.multitenancy.TenantContext
import io.evdetro.platform.core.multitenancy.TenantLoader
import io.evdetro.platform.core.security.TokenAuthenticator
import io.evdetro.platform.springboot.core.config.model.ApplicationState
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletResponse
import org.springframework.http.HttpStatus
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter

class RequestFilter(
        private val tenantLoader: TenantLoader? = null,
        private val tokenAuthenticator: TokenAuthenticator? = null,
        private val applicationState: ApplicationState,
) : UsernamePasswordAuthenticationFilter() {

    companion object {
        const val ERROR_PATH = "/error"
    }

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val httpResp = response as HttpServletResponse
        val req = HttpRequestModel(request)

        // Options, static, OpenAPI, actuator and /error requests skip the readiness check, tenant
        // setup and authentication, so no context is built for them.
        val isPublicResource = req.isOptions
                || req.isStaticResourceRequest
                || req.isOpenAPIRequest
                || req.isActuatorRequest
                || req.uriMatches(ERROR_PATH)

        if (isPublicResource) {
            chain.doFilter(request, response)
            return
        }

        // Rejects with 503 and uses the readiness state as the error message.
        if (!applicationState.ready) {
            httpResp.sendError(HttpStatus.SERVICE_UNAVAILABLE.value(), applicationState.readinessState)
            return
        }
        // DEFAULT stays active unless createRequestContext resolves a tenant.
        TenantContext.set(TenantId.DEFAULT)


        // Only these two types become 401; any other exception propagates out of the filter.
        try {
            createRequestContext(req)
        } catch (e: InvalidTokenException) {
            httpResp.sendError(HttpStatus.UNAUTHORIZED.value(), e.message)
            return
        } catch (e: UnauthorizedError) {
            httpResp.sendError(HttpStatus.UNAUTHORIZED.value(), e.message)
            return
        }

        super.doFilter(request, response, chain)
    }


    private fun createRequestContext(req: HttpRequestModel) {

        val permissions = ArrayList<SimpleGrantedAuthority>()

        val context = RequestContextImpl()
        // Stored before it is filled, so the holder keeps it even when authentication throws
        // midway.
        RequestContextHolder.set(context)

        val tenantId = req.lookupTenantId()
        // A requested tenant counts only when a loader exists and confirms it; an unknown one is
        // ignored, not rejected.
        if (tenantId != null && tenantLoader?.exists(tenantId) == true) {
            context.tenantId = TenantId(tenantId)
            permissions.add(SimpleGrantedAuthority("tenant"))
        }

        val authz = req.authorizationHeader
        // Without a header or an authenticator, no Spring Security authentication is set here.
        if (authz != null && tokenAuthenticator != null) {
            val auth = tokenAuthenticator.authenticate(authz.bearerToken)
            // Example: a user token with permissions [read] and tenant t1 yields the authorities
            // user, read and tenant.
            if (auth.type == AuthenticationType.APPLICATION) {
                permissions.add(SimpleGrantedAuthority("application"))
            } else {
                permissions.add(SimpleGrantedAuthority("user"))
            }
            auth.permissions?.forEach {
                permissions.add(SimpleGrantedAuthority(it))
            }
            // The token's tenant overrides one from the request; when both are present, tenant is
            // added twice.
            if (auth.tenantId != null) {
                context.tenantId = auth.tenantId
                permissions.add(SimpleGrantedAuthority("tenant"))
            }
            context.auth = auth
            SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken(auth, null, permissions)
        }
        if (context.tenantId != null) {
            TenantContext.set(context.tenantId)
            logger.debug("active tenant is: ${context.tenantId}")
        }
    }

}
