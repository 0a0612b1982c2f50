/*
 * At startup, wraps each interface listed in DynamicEndpointsRegistry in a JDK dynamic proxy and
 * registers it as a singleton bean named by the interface's simple name, so other beans can inject
 * it. Created only when both the registry and a dispatcher bean exist.
 */
package io.evdetro.platform.springboot.web.config

import io.evdetro.platform.core.actions.UseCaseDispatcher
import io.evdetro.platform.springboot.web.config.model.DynamicEndpointsRegistry
import java.lang.reflect.Proxy
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component

@Component
@ConditionalOnBean(DynamicEndpointsRegistry::class, UseCaseDispatcher::class)
class EndpointsRegistryImpl(
    context: ApplicationContext,
    beanFactory: ConfigurableListableBeanFactory,
    registry: DynamicEndpointsRegistry,
    dispatcher: UseCaseDispatcher
) {
    init {
        // One handler serves every proxy.
        val impl = DynamicEndpointImpl(dispatcher)
        registry.endpoints.forEach { endpoint ->
            beanFactory.registerSingleton(
                endpoint.simpleName,
                Proxy.newProxyInstance(context.classLoader, arrayOf(endpoint), impl)
            )
        }
    }
}
