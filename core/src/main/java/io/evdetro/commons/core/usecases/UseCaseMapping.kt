package io.evdetro.commons.core.usecases

/**
 * Routes an endpoint method to the use case named by value.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UseCaseMapping(val value: String)
