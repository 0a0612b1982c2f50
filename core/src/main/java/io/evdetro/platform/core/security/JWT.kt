package io.evdetro.platform.core.security

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

object JWT {

    /**
     * A stream can be read once, so the key set read from it is kept for that stream.
     */
    private val keySets = ConcurrentHashMap<InputStream, JWKSet>()

    /**
     * Signs a JWT with the first key, an RSA one, of the JWK set read from jwks.
     */
    fun createSigned(jwks: InputStream, issuer: String, username: String, claims: Map<String, String>): String {
        val key = keySets.computeIfAbsent(jwks) { JWKSet.load(it) }.keys.first().toRSAKey()
        val body = JWTClaimsSet.Builder().issuer(issuer).subject(username)
        claims.forEach { (name, value) -> body.claim(name, value) }
        val jwt = SignedJWT(JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.keyID).build(), body.build())
        jwt.sign(RSASSASigner(key))
        return jwt.serialize()
    }
}
