/*
 * Sends event bus requests and resends them when they fail with one of the configured failure
 * cases. Every public entry point goes through requestAwait, which starts requestAwaitRecursive.
 * The promise and handler variants run it in a coroutine on the Vert.x dispatcher and pass on its
 * result or exception. Each failure is logged at the configured level. The code then either pauses
 * and tries again, carrying a growing list of earlier failure cases, or throws a
 * VertxRetryException built from that list and the latest case.
 */
package ch.solriren.vertx.retry.impl

import ch.solriren.vertx.retry.VertxFailureCase
import ch.solriren.vertx.retry.VertxRetry
import ch.solriren.vertx.retry.VertxRetryException
import ch.solriren.vertx.retry.VertxRetryLogLevel
import ch.solriren.vertx.retry.VertxRetryOptions
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.eventbus.Message
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.kotlin.coroutines.awaitResult
import io.vertx.kotlin.coroutines.dispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VertxRetryImpl(
  private val vertx: Vertx,
  private val retryOptions: VertxRetryOptions = VertxRetryOptions()
) : VertxRetry {

  companion object {
    private val LOG = LoggerFactory.getLogger(VertxRetry::class.java)
  }

  override fun <T : Any?> request(address: String, body: Any?): Promise<Message<T>> {
    return request(address, body, DeliveryOptions())
  }

  override fun <T : Any?> request(address: String, body: Any?, options: DeliveryOptions): Promise<Message<T>> {
    val promise = Promise.promise<Message<T>>()
    // The promise is returned at once and is completed later by this coroutine, which no scope
    // owns.
    GlobalScope.launch(vertx.dispatcher()) {
      try {
        promise.complete(requestAwait<T>(address, body, options))
      } catch (e: Exception) {
        promise.fail(e)
      }
    }
    return promise
  }

  override fun <T : Any?> request(address: String, body: Any?, handler: Handler<AsyncResult<Message<T>>>) {
    request(address, body, DeliveryOptions(), handler)
  }

  override fun <T : Any?> request(
    address: String,
    body: Any?,
    options: DeliveryOptions,
    handler: Handler<AsyncResult<Message<T>>>
  ) {
    GlobalScope.launch(vertx.dispatcher()) {
      try {
        handler.handle(Future.succeededFuture(requestAwait<T>(address, body, options)))
      } catch (e: Exception) {
        handler.handle(Future.failedFuture(e))
      }
    }
  }

  override suspend fun <T : Any?> requestAwait(address: String, body: Any?, options: DeliveryOptions): Message<T> {
    // Starts with zero tries and an empty list; the recursive calls share this list and add to it.
    return requestAwaitRecursive(0, mutableListOf(), address, body, options)
  }

  private suspend fun <T> requestAwaitRecursive(
    previousTries: Int,
    retryCases: MutableList<VertxFailureCase>, address: String, body: Any?, options: DeliveryOptions
  ): Message<T> {
    // Tries are numbered from 1, so the retries option counts every attempt. With retries = 3, the
    // third failure gives 3 >= 3 and throws. A value of 0 or 1 allows only one attempt.
    val thisTryNumber = previousTries + 1
    try {
      return awaitResult {
        vertx.eventBus().request(address, body, options, it)
      }
    } catch (e: Exception) {
      logFailure(e, thisTryNumber, retryOptions.retries, address)
      val failureCase = VertxFailureCase.forException(e)
      // Give up when the failure is not retryable or the retries are used up
      if (!retryOptions.retryOnCases.contains(failureCase) || thisTryNumber >= retryOptions.retries) {
        // The list holds only the earlier failures, because the current case is passed separately
        // and added only when a retry follows.
        throw VertxRetryException.build(retryCases, failureCase)
      }
      // Suspends without blocking the event loop, and waits the same pause before every retry.
      delay(retryOptions.retryPause)
      retryCases.add(failureCase)
      return requestAwaitRecursive(thisTryNumber, retryCases, address, body, options)
    }
  }

  private fun logFailure(e: Exception, tryCount: Int, retries: Int, address: String) {
    val failureCase = VertxFailureCase.forException(e)
    // With NONE, no message is built.
    if (retryOptions.failureLogLevel != VertxRetryLogLevel.NONE) {
      val msg = "Try $tryCount of $retries did fail on address: $address because of $failureCase"
      when (retryOptions.failureLogLevel) {
        VertxRetryLogLevel.TRACE -> {
          if (LOG.isTraceEnabled) {
            LOG.trace(msg, e)
          }
        }
        VertxRetryLogLevel.DEBUG -> {
          if (LOG.isDebugEnabled) {
            LOG.debug(msg, e)
          }
        }
        VertxRetryLogLevel.INFO -> {
          if (LOG.isInfoEnabled) {
            LOG.info(msg, e)
          }
        }
        VertxRetryLogLevel.WARN -> {
          if (LOG.isWarnEnabled) {
            LOG.warn(msg, e)
          }
        }
        // Unlike the other levels, ERROR logs without first checking whether the level is enabled.
        VertxRetryLogLevel.ERROR -> LOG.error(msg, e)
      }
    }
  }
}
