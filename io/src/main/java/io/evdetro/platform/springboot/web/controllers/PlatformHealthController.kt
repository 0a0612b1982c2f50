/*
 * Serves GET /healthz, hidden from the OpenAPI docs, and reports Spring Boot's liveness state as a
 * status map.
 */
package io.evdetro.platform.springboot.web.controllers

import io.swagger.v3.oas.annotations.Hidden
import org.springframework.boot.availability.ApplicationAvailability
import org.springframework.boot.availability.LivenessState
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class PlatformHealthController(private val availability: ApplicationAvailability) : BaseEndpoint {

    @Hidden
    @GetMapping("/healthz")
    fun hello(): ResponseEntity<Any> {
        // Only CORRECT counts as up; any other state, e.g. BROKEN, returns 503 with DOWN so probes
        // can act on the status code alone.
        return if (availability.getLivenessState() === LivenessState.CORRECT) {
            ResponseEntity.ok(mapOf("status" to "UP"))
        } else {
            ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(mapOf("status" to "DOWN"))
        }
    }

}
