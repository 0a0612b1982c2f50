/*
 * Collects every class annotated with RestController, found by scanning each given package with
 * Reflections, into one registry.
 */
package io.evdetro.platform.springboot.web.config.model

import org.reflections.Reflections
import org.springframework.web.bind.annotation.RestController

data class DynamicEndpointsRegistry(val endpoints: Collection<Class<*>>) {

    companion object {

        fun fromPackages(vararg pkgs: String): DynamicEndpointsRegistry {
            val endpoints = ArrayList<Class<*>>()
            pkgs.forEach {
                // Results go into an ArrayList, so a class found under two overlapping packages
                // appears twice.
                endpoints.addAll(Reflections(it).getTypesAnnotatedWith(RestController::class.java))
            }
            return DynamicEndpointsRegistry(endpoints)
        }

    }

}
