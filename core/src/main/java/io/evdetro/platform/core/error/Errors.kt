package io.evdetro.platform.core.error

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException

object Errors {

    /**
     * Peels reflection and proxy wrappers off, down to the exception they carry.
     */
    fun unwrap(error: Throwable): Throwable {
        var current = error
        while ((current is InvocationTargetException || current is UndeclaredThrowableException) && current.cause != null) {
            current = current.cause!!
        }
        return current
    }

    fun getStacktrace(error: Throwable): String = error.stackTraceToString()
}
