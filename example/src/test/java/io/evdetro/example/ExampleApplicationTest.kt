/*
 * Boots the whole example application and drives it through mock HTTP requests. It checks health
 * and readiness, token authentication, tenant choice, the API document, odd HTTP methods, the
 * greeting use cases and a queue round trip. Tokens come from createAccessToken, and alice carries
 * tenant acme. All tests share one context, so the readiness test must restore traffic in finally.
 */
package io.evdetro.example

import io.evdetro.platform.springboot.test.BaseApplicationTest
import org.hamcrest.Matchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.springframework.amqp.rabbit.core.RabbitTemplate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.availability.AvailabilityChangeEvent
import org.springframework.boot.availability.ReadinessState
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationContext
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.net.URI

/**
 * One application context serves every test, so the greeting counter and readiness state carry
 * over between tests.
 */
@SpringBootTest
class ExampleApplicationTest : BaseApplicationTest() {

    @Autowired
    private lateinit var context: ApplicationContext

    @Autowired
    private lateinit var rabbitTemplate: RabbitTemplate

    /**
     * The queue is named after the application, read from spring.application.name.
     */
    @Value("\${spring.application.name}")
    private lateinit var queue: String

    /**
     * Builds a fresh token on each call, with tenant claim acme.
     */
    private fun alice() = createAccessToken("alice", mapOf("tenant" to "acme"))

    @Test
    fun `healthz answers UP`() {
        assertEquals("UP", newRequest("/healthz").get().isOk().readJson<String>("$.status"))
    }

    @Test
    fun `whoami answers the token's caller, 403 without a token and 401 for a bad one`() {
        val result = newRequest("/auth/whoami").bearerAuth(alice()).get().isOk()
        assertEquals("alice", result.readJson<String>("$.username"))
        assertEquals("USER", result.readJson<String>("$.type"))
        assertEquals("acme", result.readJson<String>("$.tenantId"))
        // With no token the answer is 403 of kind AccessDeniedException; a malformed token below
        // gets 401 instead.
        assertEquals("AccessDeniedException", newRequest("/auth/whoami").get().isForbidden().readJson<String>("$.kind"))
        newRequest("/auth/whoami").bearerAuth("not-a-jwt").get().isUnauthorized()
    }

    @Test
    fun `context takes the token's tenant first, then a known header, and refuses an unknown one`() {
        val bob = createAccessToken("bob")
        // Sends both a bearer token and an X-Tenant-Id header, so each case below shows which one
        // wins.
        fun context(token: String, tenant: String) =
            mockMvc.perform(get("/context").header("Authorization", "Bearer $token").header("X-Tenant-Id", tenant))
        // alice's token tenant acme overrides the header globex.
        context(alice(), "globex").andExpect(status().isOk)
            .andExpect(jsonPath("$.username", Matchers.`is`("alice")))
            .andExpect(jsonPath("$.tenantId", Matchers.`is`("acme")))
        // bob's token has no tenant, so the header decides, and globex is accepted as a known
        // tenant.
        context(bob, "globex").andExpect(status().isOk).andExpect(jsonPath("$.tenantId", Matchers.`is`("globex")))
        // An unknown header tenant is refused with 403.
        context(bob, "nowhere").andExpect(status().isForbidden)
    }

    @Test
    fun `requests are refused while readiness refuses traffic, and pass again once it accepts`() {
        // Flips readiness through a Spring availability event, the same state ApplicationState
        // reads.
        AvailabilityChangeEvent.publish(context, ReadinessState.REFUSING_TRAFFIC)
        try {
            mockMvc.perform(get("/healthz")).andExpect(status().isServiceUnavailable)
            assertActuatorDown()
            mockMvc.perform(get("/actuator/health")).andExpect(jsonPath("$.components.platform.description", Matchers.`is`("REFUSING_TRAFFIC")))
            // The API document still answers while traffic is refused.
            newRequest("/v3/api-docs").get().isOk()
        } finally {
            // Restored in finally, so a failed check cannot leave the shared context refusing
            // traffic for later tests.
            AvailabilityChangeEvent.publish(context, ReadinessState.ACCEPTING_TRAFFIC)
        }
        // Waits for readiness to settle before asserting that the actuator reports up again.
        waitForApplicationReadiness()
        assertActuatorUp()
        newRequest("/healthz").get().isOk()
    }

    @Test
    fun `the API document describes the application, its security and its operations`() {
        val doc = newRequest("/v3/api-docs").get().isOk()
        assertEquals("3.0.1", doc.readJson<String>("$.openapi"))
        assertEquals(appInfo.name, doc.readJson<String>("$.info.title"))
        doc.hasJsonPath("$.components.securitySchemes.BearerAuth")
        assertEquals("Return current user information", doc.readJson<String>("$.paths['/auth/whoami'].get.summary"))
        doc.hasJsonPath("$.paths['/greetings'].post").hasJsonPath("$.paths['/greetings/count'].get")
        // healthz is served but kept out of the document.
        assertFalse(doc.readJson<Map<String, Any>>("$.paths").containsKey("/healthz"))
        val operations = doc.readJson<List<Map<String, Any>>>("$.paths.*.*.responses")
        // Every documented operation must list both 401 and 403 responses.
        operations.forEach { assertEquals(true, it.containsKey("401") && it.containsKey("403")) }
    }

    @Test
    fun `the firewall lets an unusual HTTP method through to Spring MVC`() {
        // FOO reaches Spring MVC and gets 405, instead of being rejected before it.
        mockMvc.perform(request("FOO", URI("/healthz"))).andExpect(status().isMethodNotAllowed)
    }

    @Test
    fun `greet answers each name, needs a token and refuses a blank name`() {
        assertEquals("Hello, Ada!", newRequest("/greetings").bearerAuth(alice()).post(mapOf("name" to "Ada")).isOk().readJson("$.message"))
        assertEquals("Hello, Grace!", newRequest("/greetings").bearerAuth(alice()).post(mapOf("name" to "Grace")).isOk().readJson("$.message"))
        // Without a token this endpoint answers 401.
        newRequest("/greetings").post(mapOf("name" to "Ada")).isUnauthorized()
        // A blank name fails validation with message VALIDATION_ERROR and an entry for the name
        // field.
        val invalid = newRequest("/greetings").bearerAuth(alice()).post(mapOf("name" to "")).is4xxClientError()
        assertEquals("VALIDATION_ERROR", invalid.readJson("$.message"))
        invalid.hasJsonPath("$.errors.name")
    }

    @Test
    fun `greetings count needs the admin role, matched ignoring case`() {
        // Permission ADMIN in capitals still meets the admin role.
        val admin = createAccessToken("root", mapOf("permissions" to "ADMIN"))
        // The count is read before and after one greet, because other tests greet in the same
        // context; an absolute count would depend on test order.
        val before = newRequest("/greetings/count").bearerAuth(admin).get().isOk().readJson<Int>("$.count")
        newRequest("/greetings").bearerAuth(admin).post(mapOf("name" to "Ada")).isOk()
        assertEquals(before + 1, newRequest("/greetings/count").bearerAuth(admin).get().isOk().readJson<Int>("$.count"))
        // alice lacks admin, so 403.
        newRequest("/greetings/count").bearerAuth(alice()).get().isForbidden()
    }

    @Test
    fun `a message sent to the application's queue comes back from the in-memory broker`() {
        rabbitTemplate.convertAndSend(queue, "hello")
        // Waits up to 5000 ms for the message; a null after the timeout fails the equality.
        assertEquals("hello", rabbitTemplate.receiveAndConvert(queue, 5000))
    }
}
