package io.evdetro.platform.springboot.core.config.model

import org.springframework.boot.availability.ApplicationAvailability
import org.springframework.boot.availability.ReadinessState
import org.springframework.stereotype.Component

/**
 * Follows Spring Boot's readiness: ready while the application accepts traffic.
 */
@Component
class ApplicationState(private val availability: ApplicationAvailability) {

    val ready: Boolean
        get() = availability.readinessState == ReadinessState.ACCEPTING_TRAFFIC

    /**
     * The name of the last readiness state.
     */
    val readinessState: String
        get() = availability.readinessState.name
}
