/*
 * Runs a demo in which "greeter" fails its first request, so one retry brings the printed reply. A
 * second request goes to "nobody", which has no consumer, fails after every try, and prints before
 * Vert.x closes.
 */
package ch.solriren.vertx.retry

import ch.solriren.vertx.retry.impl.VertxRetryImpl
import io.vertx.core.Vertx

fun main() {
  val vertx = Vertx.vertx()
  var requests = 0
  vertx.eventBus().consumer<String>("greeter") {
    if (++requests == 1) it.fail(500, "busy") else it.reply("Hello, ${it.body()}")
  }
  // Listing RECIPIENT_FAILURE makes the first try's fail(500) retryable after 100 ms.
  val cases = setOf(VertxFailureCase.RECIPIENT_FAILURE, VertxFailureCase.NO_HANDLERS)
  val retry = VertxRetryImpl(vertx, VertxRetryOptions(retryPause = 100, retryOnCases = cases))
  retry.request<String>("greeter", "world").future()
    .onSuccess { println("Reply: ${it.body()}") }
    .compose { retry.request<String>("nobody", "world").future() }
    .onFailure { println("Failed: ${it.message}") }
    .onComplete { vertx.close() }
}
