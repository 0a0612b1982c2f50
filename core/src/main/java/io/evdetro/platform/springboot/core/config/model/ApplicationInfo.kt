package io.evdetro.platform.springboot.core.config.model

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * The application's description, bound from evdetro.application.*; each value is null when unset.
 */
@Component
@ConfigurationProperties("evdetro.application")
class ApplicationInfo {
    var name: String? = null
    var version: String? = null
    var description: String? = null
    var contactName: String? = null
    var contactEmail: String? = null
    var url: String? = null
}
