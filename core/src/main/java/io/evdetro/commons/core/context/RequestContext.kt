package io.evdetro.commons.core.context

import io.evdetro.commons.core.model.TenantId
import io.evdetro.platform.core.security.model.AuthenticationInfo

/**
 * The current request's tenant and caller, each null when the request has none.
 */
interface RequestContext {
    val tenantId: TenantId?
    val auth: AuthenticationInfo?
}
