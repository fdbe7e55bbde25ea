/*
 * Tests VertxRetryImpl on a local event bus: "echo" fails a set number of times before echoing,
 * and "nobody" has no consumer. Each test checks the reply, the VertxRetryException's cases, the
 * count of tries or the captured log records.
 */
package ch.solriren.vertx.retry

import ch.solriren.vertx.retry.VertxFailureCase.NO_HANDLERS
import ch.solriren.vertx.retry.VertxFailureCase.RECIPIENT_FAILURE
import ch.solriren.vertx.retry.impl.VertxRetryImpl
import io.vertx.core.AsyncResult
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.eventbus.Message
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Filter
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(10)
class VertxRetryImplTest {
  private val vertx = Vertx.vertx()

  @AfterEach
  fun close() {
    vertx.close()
  }

  /**
   * Three tries with a 10 ms pause; only the given cases are retried, so with none every failure
   * ends at the first try.
   */
  private fun retry(vararg cases: VertxFailureCase, level: VertxRetryLogLevel = VertxRetryLogLevel.WARN) =
    VertxRetryImpl(vertx, VertxRetryOptions(3, 10, cases.toSet(), level))

  private fun consumerFailing(times: Int): AtomicInteger {
    val requests = AtomicInteger()
    vertx.eventBus().consumer<String>("echo") {
      // Failure code 1 reaches the caller as RECIPIENT_FAILURE.
      if (requests.incrementAndGet() <= times) it.fail(1, "failed") else it.reply(it.body())
    }
    return requests
  }

  /**
   * Blocks on the suspending call and casts what it threw; a successful reply leaves null, which
   * makes the cast fail.
   */
  private fun awaitFailure(retry: VertxRetry, address: String) = runBlocking {
    runCatching { retry.requestAwait<String>(address, "hi", DeliveryOptions()) }.exceptionOrNull()
  } as VertxRetryException

  @Test
  fun `request retries a listed case and returns the reply`() {
    val requests = consumerFailing(2)
    val reply = retry(RECIPIENT_FAILURE).request<String>("echo", "hi").future().toCompletionStage().toCompletableFuture()
    assertEquals("hi", reply.get().body())
    // Two failed tries plus the successful third.
    assertEquals(3, requests.get())
  }

  @Test
  fun `request hands the reply to the handler`() {
    consumerFailing(0)
    val result = CompletableFuture<AsyncResult<Message<String>>>()
    retry().request<String>("echo", "hi", DeliveryOptions()) { result.complete(it) }
    assertEquals("hi", result.get().result().body())
  }

  @Test
  fun `requestAwait gives up after all tries with their cases`() {
    val e = awaitFailure(retry(NO_HANDLERS), "nobody")
    // Three tries: the first two land in retryCases, the last in failureCase.
    assertEquals(listOf(NO_HANDLERS, NO_HANDLERS), e.retryCases)
    assertEquals(NO_HANDLERS, e.failureCase)
  }

  @Test
  fun `a case not listed is not retried`() {
    val requests = consumerFailing(1)
    val e = awaitFailure(retry(NO_HANDLERS), "echo")
    assertEquals(listOf<VertxFailureCase>(), e.retryCases)
    assertEquals(RECIPIENT_FAILURE, e.failureCase)
    // The consumer was reached once, so no second try followed.
    assertEquals(1, requests.get())
  }

  @Test
  fun `a failed try is logged at its level and not at NONE`() {
    val messages = mutableListOf<String>()
    val logger = Logger.getLogger(VertxRetry::class.java.name)
    // Records each log record as level and message, then returns false so the logger passes none
    // of them on.
    logger.filter = Filter { messages.add("${it.level} ${it.message}") && false }
    try {
      awaitFailure(retry(level = VertxRetryLogLevel.NONE), "nobody")
      awaitFailure(retry(), "nobody")
    } finally {
      logger.filter = null
    }
    // The NONE run logs nothing; the default run lists no cases, so only its first try fails and
    // is logged.
    assertEquals(listOf("WARNING Try 1 of 3 did fail on address: nobody because of NO_HANDLERS"), messages)
  }
}
