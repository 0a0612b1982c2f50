/*
 * A mutable RequestContext: tenant and caller both start null and can be set after construction.
 */
package io.evdetro.platform.core.app

import io.evdetro.commons.core.context.RequestContext
import io.evdetro.commons.core.model.TenantId
import io.evdetro.platform.core.security.model.AuthenticationInfo

class RequestContextImpl : RequestContext {
    override var tenantId: TenantId? = null
    override var auth: AuthenticationInfo? = null
}
