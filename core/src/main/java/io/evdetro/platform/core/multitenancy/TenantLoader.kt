package io.evdetro.platform.core.multitenancy

/**
 * Tells which tenants the application knows. The application hands it in as an optional bean.
 */
interface TenantLoader {
    fun exists(tenantId: String): Boolean
}
