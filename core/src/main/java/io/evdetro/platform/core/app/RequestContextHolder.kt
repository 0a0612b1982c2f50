package io.evdetro.platform.core.app

import io.evdetro.commons.core.context.RequestContext

/**
 * Keeps the context of the request that the current thread serves.
 */
object RequestContextHolder {

    private val current = ThreadLocal<RequestContext?>()

    fun get(): RequestContext? = current.get()

    fun set(context: RequestContext?) = current.set(context)
}
