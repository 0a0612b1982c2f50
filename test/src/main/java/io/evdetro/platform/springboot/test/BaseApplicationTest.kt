/*
 * Base class for Spring Boot integration tests that run under the "test" profile with MockMvc
 * auto-configured, giving subclasses the injected application info, readiness state, MockMvc and
 * resource loader. Its helpers sign access tokens with a development key set from the classpath,
 * check the actuator health status, poll assertions with Awaitility, and hand out MockRequest
 * builders bound to the shared MockMvc.
 */
package io.evdetro.platform.springboot.test

import io.evdetro.platform.core.security.JWT
import io.evdetro.platform.springboot.core.config.model.ApplicationInfo
import io.evdetro.platform.springboot.core.config.model.ApplicationState
import org.awaitility.Awaitility
import org.awaitility.core.ThrowingRunnable
import org.hamcrest.Matchers
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.core.io.ResourceLoader
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders
import org.springframework.test.web.servlet.result.MockMvcResultMatchers
import java.io.InputStream
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

// Abstract Test Application, inject common services
@ActiveProfiles("test")
@AutoConfigureMockMvc
abstract class BaseApplicationTest {


    @Autowired
    protected lateinit var appInfo: ApplicationInfo

    @Autowired
    protected lateinit var applicationState: ApplicationState

    @Autowired
    protected lateinit var mockMvc: MockMvc

    @Autowired
    protected lateinit var resourceLoader: ResourceLoader

    /**
     * Signs a token for tests. A null appInfo.name falls back to "EVDETRO" as the issuer name, and
     * null claims become an empty map.
     */
    protected fun createAccessToken(username: String, claims: Map<String, String>? = null): String {
        // The key set stream is cached in the companion object and opened only on the first call,
        // so later calls pass the same stream object rather than reopening the resource.
        if (devJwks == null) {
            devJwks = resourceLoader.getResource("classpath:evdetro/security/jwks-dev.priv.json").inputStream
        }
        return JWT.createSigned(devJwks!!, appInfo.name ?: "EVDETRO", username, claims ?: mapOf())
    }

    protected fun assertActuatorUp() {
        mockMvc.perform(MockMvcRequestBuilders.get("/actuator/health"))
            .andExpect(MockMvcResultMatchers.status().isOk)
            .andExpect(MockMvcResultMatchers.jsonPath("$.status", Matchers.`is`("UP")))
    }

    /**
     * Unlike assertActuatorUp, this checks only the JSON status field and not the HTTP status
     * code, so any response code passes as long as the status reads "DOWN".
     */
    protected fun assertActuatorDown() {
        mockMvc.perform(MockMvcRequestBuilders.get("/actuator/health"))
            .andExpect(MockMvcResultMatchers.jsonPath("$.status", Matchers.`is`("DOWN")))
    }


    protected fun waitForAssertion(value: Long, unit: TimeUnit, assertion: ThrowingRunnable) {
        // The first attempt waits 500 ms, then the assertion is retried until it stops throwing;
        // if value and unit elapse first, Awaitility fails with a timeout.
        Awaitility.await().atMost(value, unit).pollDelay(500, TimeUnit.MILLISECONDS).untilAsserted(assertion)
    }

    protected fun waitForApplicationReadiness() {
        // Polls the ready flag with a first check after 200 ms and fails with a timeout if it is
        // not true within 10 seconds.
        Awaitility.await().atMost(10, TimeUnit.SECONDS).pollDelay(200, TimeUnit.MILLISECONDS)
            .until(Callable { applicationState.ready })
    }

    protected fun newRequest(url: String): MockRequest {
        return MockRequest(mockMvc, url)
    }

    companion object {

        /**
         * Shared by every subclass and instance, and null until the first createAccessToken call.
         */
        private var devJwks: InputStream? = null
    }
}
