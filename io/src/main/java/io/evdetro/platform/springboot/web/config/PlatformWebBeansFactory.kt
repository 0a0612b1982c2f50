/*
 * Supplies web-layer beans: an empty authority prefix, a relaxed HTTP firewall, the base OpenAPI
 * document and a customiser that adds 401 and 403 responses to it. Spring builds the document from
 * createOpenAPIConfig, then springdoc runs the customiser over the generated paths.
 */
package io.evdetro.platform.springboot.web.config

import io.evdetro.platform.springboot.core.config.model.ApplicationInfo
import io.evdetro.platform.springboot.core.config.model.PlatformConfigModel
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.info.Contact
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.security.SecurityScheme
import org.springdoc.core.customizers.OpenApiCustomiser
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.security.config.core.GrantedAuthorityDefaults
import org.springframework.security.web.firewall.HttpFirewall
import org.springframework.security.web.firewall.StrictHttpFirewall

@Configuration
class PlatformWebBeansFactory {


    /**
     * With an empty prefix, Spring's role checks compare raw authority names, the same strings
     * DynamicEndpointImpl compares directly.
     */
    @Bean
    fun grantedAuthorityDefaults(): GrantedAuthorityDefaults {
        // Remove the ROLE_ prefix
        return GrantedAuthorityDefaults("")
    }

    /**
     * Primary makes this the HttpFirewall injected when several are defined.
     */
    @Bean
    @Primary
    fun looseHttpFirewall(): HttpFirewall {

        // Keeps the StrictHttpFirewall defaults except for two: any HTTP method name is accepted,
        // and an encoded double slash in the URL passes.
        val firewall = StrictHttpFirewall()
        firewall.setUnsafeAllowAnyHttpMethod(true)
        firewall.setAllowUrlEncodedDoubleSlash(true)

        return firewall
    }

    @Bean
    fun customerGlobalHeaderOpenApiCustomiser(): OpenApiCustomiser {
        // For every read operation of every path, adds 403 and 401 entries with an empty JSON
        // media type. addApiResponse is keyed by status code, so an already documented 401 or 403
        // is replaced.
        return OpenApiCustomiser { openApi ->
            openApi.paths.values.forEach { pathItem: PathItem ->
                pathItem.readOperations()
                    .forEach { operation: Operation ->
                        operation.responses.addApiResponse(
                            "403",
                            ApiResponse().content(Content().addMediaType(APPLICATION_JSON_VALUE, MediaType())).description("Access to this resource is forbidden for the current user")
                        )
                        operation.responses.addApiResponse(
                            "401",
                            ApiResponse().content(Content().addMediaType(APPLICATION_JSON_VALUE, MediaType())).description("Invalid credentials provided")
                        )

                    }
            }
        }
    }

    /**
     * Declares an HTTP bearer scheme named BearerAuth and fills info from ApplicationInfo,
     * substituting fixed text when name, version or description is null. Contact fields pass
     * through even when null.
     */
    @Bean
    fun createOpenAPIConfig(configModel: PlatformConfigModel, app: ApplicationInfo): OpenAPI {
        val openApi = OpenAPI()
        openApi.openapi("3.0.1")
        openApi.components(
            Components().addSecuritySchemes(
                "BearerAuth",
                SecurityScheme()
                    .description("Bearer authentication")
                    .scheme("bearer")
                    .bearerFormat("Bearer [token]")
                    .type(SecurityScheme.Type.HTTP)
            )
        )
        openApi.info(
            Info()
                .title(app.name ?: "Missing application name")
                .version(app.version ?: "Missing application verson")
                .description(app.description ?: "Missing application description")
                .contact(
                    Contact()
                        .name(app.contactName)
                        .email(app.contactEmail)
                        .url(app.url)
                )
        )
        return openApi
    }

}
