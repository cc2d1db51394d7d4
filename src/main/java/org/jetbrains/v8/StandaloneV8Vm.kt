/*
 * Runs a V8 vm over a Netty channel that carries JSON framed by Content-Length headers. The
 * decoder added at construction first reports the handshake, which sets the version and embedding
 * host and passes the result promise to startCommunication. After that it feeds each JSON message
 * to the command processor. write frames outgoing buffers with the matching header, and traffic in
 * both directions also goes to an optional debug logger.
 */
package org.jetbrains.v8

import com.intellij.util.Consumer
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.debugger.StandaloneVmHelper
import org.jetbrains.debugger.createDebugLogger
import org.jetbrains.io.ChannelExceptionHandler
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.io.writeIntAsAscii
import org.jetbrains.v8.protocol.Disconnect

class StandaloneV8Vm(
  channel: Channel,
  debugEventListener: DebugEventListener,
  result: AsyncPromise<in V8Vm>,
  debugLogFileSuffix: String = "",
) : V8Vm(debugEventListener), StandaloneVmHelper.VmEx {
  private val vmHelper = StandaloneVmHelper(this, commandProcessor, channel)
  internal val debugMessageQueue: MessagingLogger? = createDebugLogger("js.debugger.v8.log", debugLogFileSuffix)

  override val attachStateManager: StandaloneVmHelper = vmHelper

  init {
    debugMessageQueue?.add("\"Connected to ${channel.remoteAddress()}\"", "Channel")

    channel.pipeline().addLast(V8MessageDecoder(Consumer {
      vmVersion = it.v8Version
      embeddingHost = it.embeddingHost

      startCommunication(result)
    }, Consumer {
      debugMessageQueue?.add(it)
      commandProcessor.processIncomingJson(JsonReaderEx(it))
    }, debugMessageQueue), ChannelExceptionHandler.getInstance())
    debugMessageQueue?.closeOnChannelClose(channel)
  }

  /**
   * Takes ownership of content: it is released here when the channel is inactive, and otherwise
   * handed to writeAndFlush.
   */
  override fun write(content: ByteBuf): Boolean {
    debugMessageQueue?.add(content)

    val channel = vmHelper.channelIfActive
    if (channel == null) {
      content.release()
      return false
    }

    // The header goes out as its own buffer before the content; for example, 42 readable bytes
    // give "Content-Length: 42" followed by a blank line.
    val buffer = channel.alloc().ioBuffer(64)
    buffer.writeBytes(CONTENT_LENGTH_BYTES)
    writeIntAsAscii(content.readableBytes(), buffer)
    buffer.writeBytes(HEADER_TERMINATOR_BYTES)

    channel.write(buffer)
    val future = channel.writeAndFlush(content)
    // The result shows only whether the future was cancelled when this returned, not whether the
    // asynchronous write later succeeds.
    return !future.isCancelled
  }

  override fun createDisconnectRequest() = Disconnect()
}

internal val CONTENT_LENGTH_BYTES = "Content-Length: ".toByteArray(Charsets.US_ASCII)

internal val HEADER_TERMINATOR_BYTES = "\r\n\r\n".toByteArray(Charsets.US_ASCII)
