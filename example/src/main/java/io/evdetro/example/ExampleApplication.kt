package io.evdetro.example

import io.evdetro.platform.core.multitenancy.TenantLoader
import io.evdetro.platform.springboot.web.config.model.DynamicEndpointsRegistry
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean

/**
 * Example application: the platform comes with its dependencies, the beans below are the
 * application's part.
 */
@SpringBootApplication
class ExampleApplication {

    /**
     * The use-case endpoints that the platform serves.
     */
    @Bean
    fun endpointsRegistry(): DynamicEndpointsRegistry = DynamicEndpointsRegistry.fromPackages("io.evdetro.example.api")

    /**
     * Knows the tenants of example.tenants.
     */
    @Bean
    fun tenantLoader(@Value("\${example.tenants}") tenants: Set<String>): TenantLoader = object : TenantLoader {
        override fun exists(tenantId: String): Boolean = tenantId in tenants
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}
