/*
 * Tells whether an authenticated caller is an application or a user.
 */
package io.evdetro.commons.core.model

enum class AuthenticationType {
    APPLICATION,
    USER
}
