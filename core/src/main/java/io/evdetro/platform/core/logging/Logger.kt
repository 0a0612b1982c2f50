package io.evdetro.platform.core.logging

import org.slf4j.LoggerFactory

/**
 * Logs over SLF4J.
 */
class Logger(private val log: org.slf4j.Logger) {

    companion object {
        fun getLogger(type: Class<*>): Logger = Logger(LoggerFactory.getLogger(type))
    }

    /**
     * Logs the message followed by its detail, such as a stack trace.
     */
    fun error(message: String?, detail: String) {
        log.error("{}\n{}", message, detail)
    }
}
