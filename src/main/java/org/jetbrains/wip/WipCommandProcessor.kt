/*
 * Each incoming message is parsed as one JSON object and routed by whether it has an id. Replies
 * with an id go to the base class, which matches them to the waiting request. Through call, that
 * request gets either the result or an error. Messages without an id are events, dispatched by
 * method name.
 */
package org.jetbrains.wip

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.jetbrains.concurrency.createError
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.jsonProtocol.readJson
import org.jetbrains.rpc.CommandProcessor
import org.jetbrains.rpc.LOG
import org.jetbrains.rpc.RequestCallback
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest

/**
 * Sends protocol commands and routes what the VM sends: `{id, result | error}` replies to the
 * waiting requests, `{method, params}` events to [eventMap]. The subclass writes the messages.
 */
abstract class WipCommandProcessor : CommandProcessor<JsonObject, JsonObject, JsonObject>() {
  val eventMap = EventMap(ProtocolResponseReader)

  /** Handles one message of the VM. */
  fun processIncoming(message: CharSequence) {
    messageManager.processIncoming(JsonParser.parseString(message.toString()).asJsonObject)
  }

  /**
   * The presence of "id" alone marks a reply; the object serves as its own sequence carrier.
   */
  override fun readIfHasSequence(incoming: JsonObject) = if (incoming.has("id")) incoming else null

  override fun getSequence(incomingWithSeq: JsonObject, incoming: JsonObject) = incomingWithSeq.get("id").asInt

  override fun acceptNonSequence(incoming: JsonObject) {
    // A message with neither id nor method is ignored.
    val method = incoming.get("method")?.asString ?: return
    try {
      // An event without params reaches its handler with a null reader.
      eventMap.handleEvent(method, incoming.get("params")?.let { JsonReaderEx(it.toString()) })
    }
    catch (e: Throwable) {
      // A failing handler is logged here, so its exception does not leave acceptNonSequence.
      LOG.error("Cannot handle $method", e)
    }
  }

  override fun call(response: JsonObject, callback: RequestCallback<JsonObject>) {
    val error = response.getAsJsonObject("error")
    if (error == null) {
      // A reply without a result gives an empty object, so the callback always gets an object.
      callback.onSuccess(response.getAsJsonObject("result") ?: JsonObject(), this)
    }
    else {
      // Uses the error's message, or the whole error JSON as text when there is none.
      callback.onError(createError(error.get("message")?.asString ?: error.toString()))
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <RESULT> readResult(request: Request<RESULT>, successResponse: JsonObject): RESULT? {
    val resultType = (request as WipRequest<RESULT>).resultType
    // Requests with a Unit result type skip reading the reply body.
    return (if (resultType == Unit::class.java) Unit else readJson(resultType, successResponse)) as RESULT
  }
}
