/*
 * Empty marker interface whose class-level mapping declares JSON as the produced response type.
 */
package io.evdetro.platform.springboot.web.controllers

import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.RequestMapping

@RequestMapping(
    produces = [MediaType.APPLICATION_JSON_VALUE]
)
interface BaseEndpoint {
}
