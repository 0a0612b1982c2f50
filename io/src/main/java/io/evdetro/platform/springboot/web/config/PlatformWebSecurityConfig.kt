/*
 * Sets HTTP security for the application: RequestFilter is added with the optional tenant loader,
 * token authenticator and application state, form login and CSRF protection are disabled, and no
 * HTTP session is created, so no authentication is stored between requests.
 */
package io.evdetro.platform.springboot.web.config

import io.evdetro.platform.core.multitenancy.TenantLoader
import io.evdetro.platform.core.security.TokenAuthenticator
import io.evdetro.platform.springboot.core.config.model.ApplicationState
import io.evdetro.platform.springboot.web.filters.RequestFilter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.security.config.http.SessionCreationPolicy

@Configuration
class PlatformWebSecurityConfig : WebSecurityConfigurerAdapter() {

    /**
     * Left null when no bean of the type exists, and RequestFilter then receives the null.
     */
    @Autowired(required = false)
    private var tenantLoader: TenantLoader? = null

    @Autowired(required = false)
    private var tokenAuthenticator: TokenAuthenticator? = null

    @Autowired
    private lateinit var applicationState: ApplicationState

    @Throws(Exception::class)
    override fun configure(http: HttpSecurity) {
        // The pattern matches every path, so permitAll covers each request before
        // anyRequest().authenticated() is reached and URL rules reject nothing. Restrictions come
        // from filters and method-level checks.
        val permitted = hashSetOf(
            "/**"
        )

        http.authorizeRequests()
            .antMatchers(*(permitted.toTypedArray()))
            .permitAll()
            .anyRequest()
            .authenticated()
            .and()
            .addFilter(RequestFilter(tenantLoader, tokenAuthenticator, applicationState))
            .formLogin()
            .disable()
            .csrf()
            .disable()
            .sessionManagement { sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
    }
}
