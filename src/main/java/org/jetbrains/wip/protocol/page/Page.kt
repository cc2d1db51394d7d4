/*
 * Declares the page frame events and the enable, reload and navigate requests. Each request writes
 * its single parameter in init: Reload writes ignoreCache whether it is true or false, and
 * Navigate writes its url.
 */
package org.jetbrains.wip.protocol.page

import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest

interface FrameDetachedEventData {
  fun frameId(): String

  companion object {
    val TYPE = EventType<FrameDetachedEventData, ProtocolResponseReader>("Page.frameDetached")
  }
}

interface FrameValue {
  fun id(): String
  fun loaderId(): String
}

interface FrameNavigatedEventData {
  fun frame(): FrameValue

  companion object {
    val TYPE = EventType<FrameNavigatedEventData, ProtocolResponseReader>("Page.frameNavigated")
  }
}

class Enable : WipRequest<Unit>("Page.enable")

class Reload(ignoreCache: Boolean) : WipRequest<Unit>("Page.reload") {
  init {
    writeBoolean("ignoreCache", ignoreCache)
  }
}

class Navigate(url: String) : WipRequest<Unit>("Page.navigate") {
  init {
    writeString("url", url)
  }
}
