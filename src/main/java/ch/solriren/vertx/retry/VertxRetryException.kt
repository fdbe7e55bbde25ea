package ch.solriren.vertx.retry

/** Thrown when a request gives up: [retryCases] of the earlier tries, [failureCase] of the last one. */
class VertxRetryException(
  val retryCases: List<VertxFailureCase>,
  val failureCase: VertxFailureCase
) : RuntimeException("Request failed because of $failureCase, earlier tries because of $retryCases") {

  /**
   * retryCases is empty when the first try failed with a case not retried.
   */
  companion object {
    fun build(retryCases: List<VertxFailureCase>, failureCase: VertxFailureCase) =
      VertxRetryException(retryCases, failureCase)
  }
}
