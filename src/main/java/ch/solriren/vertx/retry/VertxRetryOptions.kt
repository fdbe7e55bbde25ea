package ch.solriren.vertx.retry

/**
 * Defaults: three tries, retrying only timeouts and missing handlers.
 */
class VertxRetryOptions(
  /** The total number of tries, the first one included. */
  val retries: Int = 3,
  val retryPause: Long = 1000,
  val retryOnCases: Set<VertxFailureCase> = setOf(VertxFailureCase.TIMEOUT, VertxFailureCase.NO_HANDLERS),
  val failureLogLevel: VertxRetryLogLevel = VertxRetryLogLevel.WARN
)
