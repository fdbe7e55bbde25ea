/*
 * Chooses the level for logging failed tries; NONE logs nothing.
 */
package ch.solriren.vertx.retry

enum class VertxRetryLogLevel { NONE, TRACE, DEBUG, INFO, WARN, ERROR }
