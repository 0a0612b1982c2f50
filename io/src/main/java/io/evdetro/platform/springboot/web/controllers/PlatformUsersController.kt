/*
 * Returns the authenticated caller's details at GET auth/whoami on a bearer-secured controller.
 */
package io.evdetro.platform.springboot.web.controllers

import io.evdetro.platform.core.security.model.AuthenticationInfo
import io.swagger.v3.oas.annotations.Operation
import org.springframework.security.core.Authentication
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class PlatformUsersController : BearerSecuredEndpoint {

    @Operation(summary = "Return current user information")
    @GetMapping("auth/whoami")
    fun userInfo(user: Authentication): AuthenticationInfo {
        // A principal of any other type makes this cast throw, which the global handler maps to
        // 400.
        return user.principal as AuthenticationInfo
    }

}
