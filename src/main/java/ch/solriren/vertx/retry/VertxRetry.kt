/*
 * Declares event-bus requests whose failed tries are retried; results arrive as a Promise, through
 * a handler, or from a suspending call.
 */
package ch.solriren.vertx.retry

import io.vertx.core.AsyncResult
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.eventbus.Message

interface VertxRetry {
  fun <T : Any?> request(address: String, body: Any?): Promise<Message<T>>
  fun <T : Any?> request(address: String, body: Any?, options: DeliveryOptions): Promise<Message<T>>
  fun <T : Any?> request(address: String, body: Any?, handler: Handler<AsyncResult<Message<T>>>)
  fun <T : Any?> request(address: String, body: Any?, options: DeliveryOptions, handler: Handler<AsyncResult<Message<T>>>)
  /**
   * Suspends until the reply arrives; the tests catch a VertxRetryException here once the tries
   * give up.
   */
  suspend fun <T : Any?> requestAwait(address: String, body: Any?, options: DeliveryOptions): Message<T>
}
