/*
 * Reports readiness to Spring Boot actuator: UP once ApplicationState is ready, otherwise a DOWN
 * status whose description is the current readinessState text.
 */
package io.evdetro.platform.springboot.web.config

import io.evdetro.platform.springboot.core.config.model.ApplicationState
import org.springframework.boot.actuate.health.Health
import org.springframework.boot.actuate.health.HealthIndicator
import org.springframework.boot.actuate.health.Status
import org.springframework.stereotype.Component

@Component
class PlatformHealthIndicator(private val state: ApplicationState) : HealthIndicator {

    override fun health(): Health {
        return if (!state.ready) {
            // Reusing DOWN's code keeps health aggregation treating this status as DOWN.
            Health.status(Status(Status.DOWN.code, state.readinessState)).build()
        } else {
            Health.up().build()
        }
    }
}
