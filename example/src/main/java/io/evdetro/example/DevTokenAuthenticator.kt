/*
 * Turns a bearer token into its caller. It parses the JWT and checks the signature against one
 * public key, loaded once. It then maps the sub, permissions and tenant claims to an
 * AuthenticationInfo of type USER.
 */
package io.evdetro.example

import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jwt.SignedJWT
import io.evdetro.commons.core.model.AuthenticationType
import io.evdetro.commons.core.model.TenantId
import io.evdetro.platform.core.error.InvalidTokenException
import io.evdetro.platform.core.security.TokenAuthenticator
import io.evdetro.platform.core.security.model.AuthenticationInfo
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.io.Resource
import org.springframework.stereotype.Component

/**
 * Accepts the RS256 tokens that name their caller in sub and are signed by the development key of
 * the test kit, checked against its public half.
 */
@Component
class DevTokenAuthenticator(@Value("classpath:evdetro/security/jwks-dev.pub.json") keys: Resource) : TokenAuthenticator {

    /**
     * use closes the stream once the first key is read; the single verifier then serves every
     * token.
     */
    private val verifier = keys.inputStream.use { RSASSAVerifier(JWKSet.load(it).keys.first().toRSAKey()) }

    override fun authenticate(token: String): AuthenticationInfo {
        val claims = try {
            // A parse failure, a wrong signature or a missing sub all end in the same
            // token.invalid error, so callers cannot tell them apart.
            SignedJWT.parse(token).takeIf { it.verify(verifier) }?.jwtClaimsSet?.takeIf { it.subject != null }
        } catch (e: Exception) {
            null
        } ?: throw InvalidTokenException("token.invalid")
        // permissions is split on commas and each part trimmed, so "a, b" gives [a, b]; an absent
        // claim leaves permissions or tenant null.
        return AuthenticationInfo(
            claims.subject,
            AuthenticationType.USER,
            claims.getStringClaim("permissions")?.split(",")?.map { it.trim() },
            claims.getStringClaim("tenant")?.let { TenantId(it) }
        )
    }
}
