/*
 * Tracks network requests by request id from protocol events, so that details of a request can be
 * fetched later. An entry is added when a request is about to be sent and marked failed on a
 * loading failure. It is dropped when a full response arrives, when its frame detaches, or when
 * its frame navigates to another loader. retrieveRequest removes the entry it returns, so each
 * request can be fetched at most once. The map is concurrent, and removals during iteration go
 * through its values iterator.
 */
package org.jetbrains.wip

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.network.Enable
import org.jetbrains.wip.protocol.network.LoadingFailedEventData
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.jetbrains.wip.protocol.network.ResponseReceivedEventData
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

internal class WipNetworkManager(eventMap: EventMap<ProtocolResponseReader>) {
  private val idToRequest = ConcurrentHashMap<String, RequestInfo>()

  init {


    // A repeated request id replaces the earlier entry.
    eventMap.add(RequestWillBeSentEventData.TYPE) { event -> idToRequest.put(event.requestId(), RequestInfo(event.frameId, event.request(), event.initiator(), event.loaderId())) }


    eventMap.add(LoadingFailedEventData.TYPE) { event ->
      val requestInfo = idToRequest[event.requestId()]
      // Failures for ids that are not tracked are ignored.
      if (requestInfo != null) {
        requestInfo.failed = true
        requestInfo.failDescription = event.errorText()
      }
    }


    eventMap.add(ResponseReceivedEventData.TYPE) { event ->
      val response = event.response()
      if (!response.headers().isEmpty() && response.mimeType().length != 0 && response.status != 0) {
        // a response with headers, mime type and status is no longer tracked
        idToRequest.remove(event.requestId())
      }
    }

    // drop requests of detached or navigated frames

    eventMap.add(FrameDetachedEventData.TYPE) { event ->
      val frameId = event.frameId()
      val iterator = idToRequest.values.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        if (item.frameId == frameId) {
          iterator.remove()
        }
      }
    }


    eventMap.add(FrameNavigatedEventData.TYPE) { event ->
      val frameId = event.frame().id()
      val loaderId = event.frame().loaderId()
      val iterator = idToRequest.values.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        // Requests from the frame's current loader are kept; only those from other loaders are
        // dropped.
        if (item.frameId == frameId && item.loaderId != loaderId) {
          iterator.remove()
        }
      }
    }
  }

  fun enable(commandProcessor: WipCommandProcessor): Promise<Unit> {
    return commandProcessor.send(Enable())
  }

  fun retrieveRequest(requestId: String?): RequestInfo? {
    // A null or empty id yields null without touching the map.
    return if (requestId == null || requestId.isEmpty()) null else idToRequest.remove(requestId)
  }
}
