/*
 * Checks DynamicEndpointImpl as the invocation handler of a JDK proxy over annotated interfaces. A
 * call must first pass the role checks. It then reaches the dispatcher as its UseCaseMapping name,
 * with the argument as payload, or null when there is none. A recording dispatcher keeps every
 * call in sent. Each test sets the thread's security context itself, and it is cleared after each
 * test.
 */
package io.evdetro.platform.springboot.web.config

import io.evdetro.commons.core.usecases.UseCaseMapping
import io.evdetro.platform.core.actions.UseCaseDispatcher
import io.evdetro.platform.core.error.AccessDeniedError
import io.evdetro.platform.core.error.UnauthorizedError
import java.lang.reflect.Proxy
import javax.annotation.security.RolesAllowed
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextHolder

class DynamicEndpointImplTest {

    /**
     * anonymous admits only anonymous callers; authenticated admits only authenticated ones.
     */
    interface OpenEndpoint {
        @UseCaseMapping("signup")
        @RolesAllowed("anonymous")
        fun signup(): Any

        @UseCaseMapping("profile")
        @RolesAllowed("authenticated")
        fun profile(): Any
    }

    /**
     * The type-level role is added to each method's own roles.
     */
    @RolesAllowed("reader")
    interface GuardedEndpoint {
        @UseCaseMapping("edit")
        @RolesAllowed("writer")
        fun edit(text: String?): Any
    }

    /**
     * Records each dispatched use case with its payload, in call order.
     */
    private val sent = mutableListOf<Pair<String, Any?>>()

    private val dispatcher = object : UseCaseDispatcher {
        override fun send(useCase: String, payload: Any?): Any {
            sent.add(useCase to payload)
            return "done"
        }
    }

    /**
     * Each proxy gets its own handler, but all share the recording dispatcher.
     */
    private inline fun <reified T> proxy(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java), DynamicEndpointImpl(dispatcher)) as T

    private fun anonymous() {
        SecurityContextHolder.getContext().authentication =
            AnonymousAuthenticationToken("key", "anonymous", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"))
    }

    private fun user(vararg authorities: String) {
        // The three-argument constructor marks the token authenticated, even with no authorities
        // at all.
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("alice", null, AuthorityUtils.createAuthorityList(*authorities))
    }

    /**
     * The security context is bound to the thread, so it is cleared to keep tests apart.
     */
    @AfterEach
    fun clear() = SecurityContextHolder.clearContext()

    @Test
    fun `anonymous refuses an authenticated caller, authenticated refuses an anonymous one`() {
        val endpoint = proxy<OpenEndpoint>()
        anonymous()
        assertEquals("done", endpoint.signup())
        // profile demands authentication, so the anonymous call fails before reaching the
        // dispatcher.
        assertThrows<UnauthorizedError> { endpoint.profile() }
        user()
        assertThrows<UnauthorizedError> { endpoint.signup() }
        assertEquals("done", endpoint.profile())
        // Refused calls never reach the dispatcher; only the two allowed calls are recorded.
        assertEquals(listOf("signup" to null, "profile" to null), sent)
    }

    @Test
    fun `roles of the interface and the method are merged and each must be held, ignoring case`() {
        val endpoint = proxy<GuardedEndpoint>()
        user("writer")
        // writer alone lacks the type-level reader role, which gives AccessDeniedError rather than
        // UnauthorizedError.
        assertThrows<AccessDeniedError> { endpoint.edit("text") }
        // READER in capitals counts as reader.
        user("READER", "writer")
        assertEquals("done", endpoint.edit("text"))
        // A null argument is passed on as a null payload.
        assertEquals("done", endpoint.edit(null))
        assertEquals(listOf("edit" to "text", "edit" to null), sent)
    }

    @Test
    fun `toString, equals and hashCode answer without any check`() {
        val endpoint = proxy<GuardedEndpoint>()
        // toString is answered by the handler itself, without a role check or dispatch.
        assertEquals("java.lang.Object:.toString", endpoint.toString())
        assertEquals(endpoint, endpoint)
        // equals is by identity, so two proxies over the same interface differ.
        assertNotEquals(proxy<GuardedEndpoint>(), endpoint)
        assertEquals(System.identityHashCode(endpoint), endpoint.hashCode())
    }
}
