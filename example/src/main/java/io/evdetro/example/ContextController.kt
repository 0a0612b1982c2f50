package io.evdetro.example

import io.evdetro.commons.core.context.RequestContext
import io.evdetro.platform.springboot.web.controllers.BearerSecuredEndpoint
import io.swagger.v3.oas.annotations.Parameter
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.RestController

@RestController
class ContextController : BearerSecuredEndpoint {

    /**
     * The request context is the platform's model attribute, left out of the API document; binding
     * is off, so request parameters cannot change it.
     */
    @PreAuthorize("hasRole('tenant')")
    @GetMapping("/context")
    fun context(@Parameter(hidden = true) @ModelAttribute(binding = false) context: RequestContext): Map<String, Any?> =
        mapOf("username" to currentAuth().username, "tenantId" to context.tenantId?.value)
}
