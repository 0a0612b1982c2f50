package io.evdetro.platform.core.multitenancy

import io.evdetro.commons.core.model.TenantId

/**
 * Keeps the tenant of the request that the current thread serves.
 */
object TenantContext {

    private val current = ThreadLocal<TenantId?>()

    fun set(tenantId: TenantId?) = current.set(tenantId)
}
