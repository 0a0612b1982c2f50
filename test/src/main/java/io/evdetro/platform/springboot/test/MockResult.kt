/*
 * Wraps MockMvc ResultActions for chained assertions, where each status or JSON-path check throws
 * an AssertionError on a mismatch and otherwise returns the same wrapper. readJson pulls values
 * out of the response body.
 */
package io.evdetro.platform.springboot.test

import com.jayway.jsonpath.JsonPath
import org.springframework.http.HttpStatus
import org.springframework.test.web.servlet.ResultActions
import org.springframework.test.web.servlet.result.MockMvcResultHandlers
import org.springframework.test.web.servlet.result.MockMvcResultMatchers

class MockResult(private val result: ResultActions) {

    /**
     * Holds the response text, left null until the first readJson call fills it.
     */
    var body: String? = null

    fun isOk(): MockResult {
        result.andExpect(MockMvcResultMatchers.status().isOk)
        return this
    }

    fun is2xxSuccessful(): MockResult {
        result.andExpect(MockMvcResultMatchers.status().is2xxSuccessful)
        return this
    }

    fun is4xxClientError(): MockResult {
        result.andExpect(MockMvcResultMatchers.status().is4xxClientError)
        return this
    }

    fun isForbidden(): MockResult {
        result.andExpect(MockMvcResultMatchers.status().`is`(HttpStatus.FORBIDDEN.value()))
        return this
    }

    fun isUnauthorized(): MockResult {
        result.andExpect(MockMvcResultMatchers.status().`is`(HttpStatus.UNAUTHORIZED.value()))
        return this
    }

    fun print(): MockResult {
        result.andDo(MockMvcResultHandlers.print())
        return this
    }

    fun hasJsonPath(path: String): MockResult {
        result.andExpect(MockMvcResultMatchers.jsonPath(path).exists())
        return this
    }

    /**
     * The body is read once and reused for later paths; T is not checked here, so a wrong type
     * shows up where the caller uses the value.
     */
    fun <T> readJson(path: String): T {
        if (body == null) {
            body = result.andReturn().response.contentAsString
        }
        return JsonPath.read(body, path)
    }

}
