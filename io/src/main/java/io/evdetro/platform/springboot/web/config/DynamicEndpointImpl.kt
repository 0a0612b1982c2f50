/*
 * Handles calls on interface proxies: each call is screened against RolesAllowed values from the
 * method and its declaring class, then forwarded to the UseCaseDispatcher under the method's
 * UseCaseMapping value. toString, equals and hashCode are answered locally before any check.
 * Mappings are read by reflection once and kept in a companion map shared by all instances.
 */
package io.evdetro.platform.springboot.web.config

import io.evdetro.commons.core.usecases.UseCaseMapping
import io.evdetro.platform.core.actions.UseCaseDispatcher
import io.evdetro.platform.core.error.AccessDeniedError
import io.evdetro.platform.core.error.UnauthorizedError
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import javax.annotation.security.RolesAllowed
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

class DynamicEndpointImpl(private val dispatcher: UseCaseDispatcher) : InvocationHandler {

    companion object {
        /**
         * Keyed as "declaringClass:.method" with no parameter types, so overloads with one name
         * share the entry filled by whichever is called first.
         */
        private val methodsCache = ConcurrentHashMap<String, UseCaseMapping>()
    }

    /**
     * Merges the class-level and method-level values into one set, and every value must pass. With
     * no annotation the set is empty and nothing is checked. Example: class admin plus method
     * authenticated requires an authenticated caller who holds admin.
     */
    private fun checkPermissions(method: Method) {
        val permissions = hashSetOf<String>()
        var allowed = AnnotationUtils.findAnnotation(method.declaringClass, RolesAllowed::class.java)
        if (allowed != null) {
            permissions.addAll(allowed.value)
        }
        allowed = AnnotationUtils.findAnnotation(method, RolesAllowed::class.java)
        if (allowed != null) {
            permissions.addAll(allowed.value)
        }

        // "anonymous" and "authenticated" are pseudo-roles; any other value must match a granted authority
        for (permission in permissions) {
            val auth = SecurityContextHolder.getContext().authentication
            // Passes for an anonymous token or an unauthenticated one, and fails only for an
            // authenticated, non-anonymous caller.
            if (permission == "anonymous") {
                if (auth !is AnonymousAuthenticationToken) {
                    if (auth.isAuthenticated) {
                        throw UnauthorizedError("access.anonymous.only")
                    }
                }
            } else if (permission == "authenticated") {
                if (auth is AnonymousAuthenticationToken) {
                    throw UnauthorizedError("authentication.required")
                } else {
                    if (!auth.isAuthenticated) {
                        throw UnauthorizedError("authentication.required")
                    }
                }
            } else {
                // Case-insensitive, so the value admin matches the authority ADMIN.
                val match = auth.authorities.firstOrNull { it.authority.equals(permission, true) }
                if (match == null) {
                    throw AccessDeniedError("authentication.required")
                }
            }
        }
    }

    /**
     * Order of steps: Object methods, permission check, mapping lookup, dispatch.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any {
        val methodId = method.declaringClass.name + ":." + method.name
        // Answered before the permission check, so printing, logging or comparing a proxy never
        // requires a role. Proxies are equal only to themselves.
        if ("toString" == method.name) {
            return methodId
        }
        if (method.declaringClass == Any::class.java) {
            return if ("equals" == method.name) proxy === args!![0] else System.identityHashCode(proxy)
        }
        checkPermissions(method)
        if (!methodsCache.containsKey(methodId) && method.isAnnotationPresent(UseCaseMapping::class.java)) {
            methodsCache[methodId] = method.getAnnotation(UseCaseMapping::class.java)
        }
        if (methodsCache.containsKey(methodId)) {
            val mapping = methodsCache[methodId]!!
            // Only the first argument is sent as payload, and a call with no arguments sends null.
            return if (args == null || args.isEmpty()) {
                dispatcher.send(mapping.value, null)
            } else {
                dispatcher.send(mapping.value, args[0])
            }
        }
        TODO("No UseCaseMapping annotation found on method: $methodId")
    }
}
