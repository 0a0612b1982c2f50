package io.evdetro.platform.springboot.core.config.model

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * The platform's settings, bound from evdetro.*.
 */
@Component
@ConfigurationProperties("evdetro")
class PlatformConfigModel
