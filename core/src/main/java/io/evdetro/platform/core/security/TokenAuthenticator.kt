package io.evdetro.platform.core.security

import io.evdetro.platform.core.security.model.AuthenticationInfo

/**
 * Checks a bearer token. The application hands it in as an optional bean.
 */
interface TokenAuthenticator {

    /**
     * @throws io.evdetro.platform.core.error.InvalidTokenException for a bad token
     */
    fun authenticate(token: String): AuthenticationInfo
}
