/*
 * Declares the greeting API only as annotated methods. Each method carries its HTTP mapping, the
 * use case name that the dispatcher switches on, and the roles it needs. The request body is
 * validated, so a blank name fails before any use case runs.
 */
package io.evdetro.example.api

import io.evdetro.commons.core.usecases.UseCaseMapping
import io.evdetro.platform.springboot.web.controllers.BaseEndpoint
import io.swagger.v3.oas.annotations.Operation
import javax.annotation.security.RolesAllowed
import javax.validation.Valid
import javax.validation.constraints.NotBlank
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

/**
 * Served by the platform, which hands each call to the use case named by its UseCaseMapping.
 */
@RestController
interface GreetingsEndpoint : BaseEndpoint {

    /**
     * Open to any authenticated caller; the test gets 401 without a token.
     */
    @Operation(summary = "Greet someone")
    @PostMapping("/greetings")
    @UseCaseMapping("greet")
    @RolesAllowed("authenticated")
    fun greet(@Valid @RequestBody request: GreetingRequest): Map<String, Any>

    /**
     * Needs the admin role; the test's ADMIN permission passes, since case is ignored.
     */
    @Operation(summary = "Count the greetings so far")
    @GetMapping("/greetings/count")
    @UseCaseMapping("greetings.count")
    @RolesAllowed("admin")
    fun count(): Map<String, Any>
}

/**
 * The field target puts NotBlank on the backing field rather than on the constructor parameter,
 * which is where bean validation looks.
 */
data class GreetingRequest(@field:NotBlank val name: String)
