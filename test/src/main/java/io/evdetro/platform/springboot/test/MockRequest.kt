/*
 * Fluent builder for a MockMvc request in which headers collect in a map that starts with a JSON
 * content type. One of the HTTP verb methods then serializes an optional body to JSON, performs
 * the request and wraps the outcome in a MockResult for chained checks.
 */
package io.evdetro.platform.springboot.test

import io.evdetro.platform.core.databind.JSON
import org.springframework.http.HttpMethod
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder

class MockRequest(private val mockMvc: MockMvc, private val url: String) {
    private val headers: MutableMap<String, Any> =
        mutableMapOf("Content-Type" to "application/json")


    fun bearerAuth(value: String): MockRequest {
        // Setting this again replaces any earlier Authorization value, since the map holds one
        // entry per header name.
        headers["Authorization"] = "Bearer $value"
        return this
    }

    fun post(content: Any? = null): MockResult {
        return send(HttpMethod.POST, content)
    }

    fun get(): MockResult {
        return send(HttpMethod.GET)
    }

    fun delete(content: Any? = null): MockResult {
        return send(HttpMethod.DELETE, content)
    }

    fun patch(content: Any? = null): MockResult {
        return send(HttpMethod.PATCH, content)
    }

    fun put(content: Any? = null): MockResult {
        return send(HttpMethod.PUT, content)
    }

    fun options(): MockResult {
        return send(HttpMethod.OPTIONS)
    }

    fun head(): MockResult {
        return send(HttpMethod.HEAD)
    }

    private fun send(method: HttpMethod, content: Any? = null): MockResult {
        val builder: MockHttpServletRequestBuilder = MockMvcRequestBuilders.request(method, url)
        for ((key, value) in headers) {
            builder.header(key, value)
        }
        // A null content sends no body, yet the JSON Content-Type header is still sent.
        if (content != null) {
            builder.content(JSON.serialize(content))
        }
        return MockResult(mockMvc.perform(builder))
    }

}
