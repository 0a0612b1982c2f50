package io.evdetro.platform.springboot.web.config.model

import org.reflections.Reflections
import org.springframework.web.bind.annotation.RestController

data class DynamicEndpointsRegistry(val endpoints: Collection<Class<*>>) {

    companion object {

        fun fromPackages(vararg pkgs: String): DynamicEndpointsRegistry {
            val destination = ArrayList<Class<*>>()
            pkgs.forEach {
                val reflections = Reflections(it)
                val typesAnnotatedWith = reflections.getTypesAnnotatedWith(RestController::class.java)
                destination.addAll(typesAnnotatedWith)
            }
            return DynamicEndpointsRegistry(destination)
        }

    }

}
