package io.evdetro.platform.core.security.model

import io.evdetro.commons.core.model.AuthenticationType
import io.evdetro.commons.core.model.TenantId

/**
 * The authenticated caller.
 */
data class AuthenticationInfo(
    val username: String,
    val type: AuthenticationType,
    val permissions: Collection<String>?,
    val tenantId: TenantId?
)
