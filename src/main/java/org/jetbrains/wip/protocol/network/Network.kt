/*
 * Declares the network events the debugger reads and the request that turns them on. request() and
 * initiator() come back untyped, so callers cast them, as BrowserTest does when it reads a
 * request's url out of a Map. requestId ties the three events to one request.
 */
package org.jetbrains.wip.protocol.network

import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest

interface RequestWillBeSentEventData {
  fun requestId(): String
  fun loaderId(): String?
  fun request(): Any?
  fun initiator(): Any?
  val frameId: String?

  companion object {
    val TYPE = EventType<RequestWillBeSentEventData, ProtocolResponseReader>("Network.requestWillBeSent")
  }
}

interface LoadingFailedEventData {
  fun requestId(): String
  fun errorText(): String

  companion object {
    val TYPE = EventType<LoadingFailedEventData, ProtocolResponseReader>("Network.loadingFailed")
  }
}

interface ResponseValue {
  /**
   * Header names map to untyped values.
   */
  fun headers(): Map<String, Any?>
  fun mimeType(): String
  val status: Int
}

interface ResponseReceivedEventData {
  fun requestId(): String
  fun response(): ResponseValue

  companion object {
    val TYPE = EventType<ResponseReceivedEventData, ProtocolResponseReader>("Network.responseReceived")
  }
}

class Enable : WipRequest<Unit>("Network.enable")
