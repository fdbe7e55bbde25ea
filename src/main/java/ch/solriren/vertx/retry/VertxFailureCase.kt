/*
 * Classifies a failed request: a ReplyException by its failure type's name, anything else as
 * OTHER.
 */
package ch.solriren.vertx.retry

import io.vertx.core.eventbus.ReplyException

enum class VertxFailureCase {
  TIMEOUT, NO_HANDLERS, RECIPIENT_FAILURE, ERROR, OTHER;

  companion object {
    fun forException(e: Exception): VertxFailureCase =
      if (e is ReplyException) valueOf(e.failureType().name) else OTHER
  }
}
