/*
 * Adds the current request context from RequestContextHolder to the model of every controller
 * handler, ahead of other ControllerAdvice beans.
 */
package io.evdetro.platform.springboot.web.controllers

import io.evdetro.commons.core.context.RequestContext
import io.evdetro.platform.core.app.RequestContextHolder
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ModelAttribute

@Order(Ordered.HIGHEST_PRECEDENCE)
@ControllerAdvice
class CustomModelAttributes {

    @ModelAttribute
    fun populateRequestContext(): RequestContext? {
        // The return type is nullable, so the attribute may be absent.
        return RequestContextHolder.get()
    }

}
