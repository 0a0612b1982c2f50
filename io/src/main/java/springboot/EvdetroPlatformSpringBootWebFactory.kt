/*
 * Registers Spring beans found under io.evdetro.platform.springboot.web and its subpackages,
 * declaring none itself.
 */
package springboot

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan("io.evdetro.platform.springboot.web")
open class EvdetroPlatformSpringBootWebFactory
