/*
 * Turns on Spring method security for PreAuthorize/PostAuthorize, Secured and JSR-250 annotations
 * such as RolesAllowed on Spring-managed beans.
 */
package io.evdetro.platform.springboot.web.config

import org.springframework.context.annotation.Configuration
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true, jsr250Enabled = true)
class PlatformWebMethodSecurityConfig : GlobalMethodSecurityConfiguration()
