// Stand-in for the script-debugger library's command processor: sequence numbers, pending callbacks by sequence, results read on reply.
package org.jetbrains.rpc

import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.createError
import org.jetbrains.jsonProtocol.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

val LOG: Logger = Logger.getInstance("#org.jetbrains.rpc")

interface ResultReader<in SUCCESS_RESPONSE> {
  fun <RESULT> readResult(readMethodName: String, successResponse: SUCCESS_RESPONSE): RESULT?
}

interface RequestCallback<SUCCESS_RESPONSE> {
  fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: ResultReader<SUCCESS_RESPONSE>?)
  fun onError(error: Throwable)
}

abstract class CommandProcessor<INCOMING, INCOMING_WITH_SEQ : Any, SUCCESS_RESPONSE> : ResultReader<SUCCESS_RESPONSE> {
  private val currentSequence = AtomicInteger()

  val messageManager = MessageManager()

  abstract fun write(message: Request<*>): Boolean

  protected abstract fun readIfHasSequence(incoming: INCOMING): INCOMING_WITH_SEQ?
  protected abstract fun getSequence(incomingWithSeq: INCOMING_WITH_SEQ, incoming: INCOMING): Int
  protected abstract fun acceptNonSequence(incoming: INCOMING)
  protected abstract fun call(response: INCOMING_WITH_SEQ, callback: RequestCallback<SUCCESS_RESPONSE>)

  /**
   * This stub throws for every method name unless a subclass overrides it; in the library this
   * reader is left for each protocol's subclass to implement.
   */
  override fun <RESULT> readResult(readMethodName: String, successResponse: SUCCESS_RESPONSE): RESULT? =
    throw UnsupportedOperationException(readMethodName)

  protected open fun <RESULT> readResult(request: Request<RESULT>, successResponse: SUCCESS_RESPONSE): RESULT? = readResult(request.methodName, successResponse)

  fun <RESULT> send(request: Request<RESULT>): Promise<RESULT> {
    val promise = AsyncPromise<RESULT>()
    messageManager.send(request, object : RequestCallback<SUCCESS_RESPONSE> {
      override fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: ResultReader<SUCCESS_RESPONSE>?) {
        promise.setResult(if (response == null) null else readResult(request, response))
      }

      override fun onError(error: Throwable) {
        promise.setError(error)
      }
    })
    return promise
  }

  inner class MessageManager {
    private val callbacks = ConcurrentHashMap<Int, RequestCallback<SUCCESS_RESPONSE>>()
    @Volatile private var closed = false

    fun send(request: Request<*>, callback: RequestCallback<SUCCESS_RESPONSE>) {
      if (closed) { callback.onError(createError("Connection closed")); return }
      val sequence = currentSequence.incrementAndGet()
      request.finalize(sequence)
      callbacks[sequence] = callback
      val written = try { write(request) } catch (e: Throwable) { callbacks.remove(sequence); callback.onError(e); return }
      if (!written) callbacks.remove(sequence)?.onError(createError("Cannot send ${request.methodName}: connection closed"))
    }

    fun processIncoming(incoming: INCOMING) {
      val withSequence = readIfHasSequence(incoming)
      if (withSequence == null) { acceptNonSequence(incoming); return }
      val sequence = getSequence(withSequence, incoming)
      val callback = callbacks.remove(sequence)
      if (callback == null) LOG.warn("No callback for reply $sequence") else call(withSequence, callback)
    }

    fun closed() {
      closed = true
      for (sequence in callbacks.keys.toList()) callbacks.remove(sequence)?.onError(createError("Connection closed"))
    }
  }
}
