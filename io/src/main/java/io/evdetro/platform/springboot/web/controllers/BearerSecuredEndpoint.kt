/*
 * Adds to the JSON base a BearerAuth requirement in the OpenAPI docs, an authenticated-only access
 * rule and a default accessor for the current principal.
 */
package io.evdetro.platform.springboot.web.controllers

import io.evdetro.platform.core.security.model.AuthenticationInfo
import io.swagger.v3.oas.annotations.security.SecurityRequirement
import io.swagger.v3.oas.annotations.security.SecurityRequirements
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.context.SecurityContextHolder

@SecurityRequirements(value = [SecurityRequirement(name = "BearerAuth")])
@PreAuthorize("isAuthenticated()")
interface BearerSecuredEndpoint : BaseEndpoint {

    fun currentAuth(): AuthenticationInfo {
        // Throws ClassCastException if the principal is not an AuthenticationInfo.
        return SecurityContextHolder.getContext().authentication.principal as AuthenticationInfo
    }
}
