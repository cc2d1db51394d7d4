/*
 * Adapts the generic command processor to V8 messages. Incoming JSON is parsed into an
 * IncomingMessage and handed to the message manager. Messages with request_seq -1 reach
 * acceptNonSequence, which passes events to the EventMap and logs anything else as an error, while
 * other messages are matched to the callback of their request. Outgoing requests are written
 * through the supplied writer function.
 */
package org.jetbrains.v8

import io.netty.buffer.ByteBuf
import org.jetbrains.concurrency.createError
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.rpc.CommandProcessor
import org.jetbrains.rpc.LOG
import org.jetbrains.rpc.RequestCallback
import org.jetbrains.v8.protocol.CommandResponse
import org.jetbrains.v8.protocol.IncomingMessage
import org.jetbrains.v8.protocol.PROTOCOL_READER

class V8CommandProcessor(private val writer: (ByteBuf) -> Boolean,
                         private val eventMap: EventMap) : CommandProcessor<IncomingMessage, CommandResponse, CommandResponse>() {
  override fun write(message: Request<*>) = writer(message.buffer)

  fun processIncomingJson(reader: JsonReaderEx) = messageManager.processIncoming(PROTOCOL_READER.readIncomingMessage(reader))

  private var lastSuccessResponse: CommandResponse?= null

  /**
   * Valid only while call is running a success callback; at any other time it throws
   * IllegalStateException.
   */
  fun lastSuccessResponse() = lastSuccessResponse ?: throw IllegalStateException()

  /**
   * A request_seq of -1 marks a message that answers no request. It is passed to acceptNonSequence.
   */
  override fun readIfHasSequence(incoming: IncomingMessage) = if (incoming.request_seq() == -1) null else incoming

  override fun getSequence(incomingWithSeq: CommandResponse, incoming: IncomingMessage) = incoming.request_seq()

  override fun acceptNonSequence(incoming: IncomingMessage) {
    if (incoming.event() == null) {
      LOG.error(incoming.message())
    }
    else {
      eventMap.handleResponseWithHandler(incoming)
    }
  }

  override fun call(response: CommandResponse, callback: RequestCallback<CommandResponse>) {
    if (response.success()) {
      // Set for the duration of the callback so that it can read this response, and cleared in
      // finally even if the callback throws.
      lastSuccessResponse = response
      try {
        callback.onSuccess(response, this)
      }
      finally {
        lastSuccessResponse = null
      }
    }
    else {
      // A failed response without a message still rejects, using a generic text.
      callback.onError(createError(response.base.message() ?: "Internal messaging error", true))
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <RESULT> readResult(readMethodName: String, successResponse: CommandResponse): RESULT? {
    val body = successResponse.base.body()
    // A successful response with no body yields null instead of being read.
    return if (body == null) null else PROTOCOL_READER.readResult(readMethodName, body) as RESULT
  }
}
