/*
 * Connects to a Chrome DevTools protocol inspector over one Netty channel.
 * connectDebugger(channel, result) installs an HTTP client pipeline, sends GET /json and parses
 * the JSON array into PageConnection objects. The list handler then removes itself and passes the
 * list to processPageConnections, which subclasses may override. The chosen target's WebSocket
 * handshake runs on the same channel. After it, text frames feed a StandaloneWipVm's command
 * processor, and that processor's writes go out as text frames. result fails when no target has a
 * WebSocket URL, and on any channel exception.
 */
package com.jetbrains.debugger.wip

import com.google.gson.JsonParser
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.debugger.StandaloneVmHelper
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.createDebugLogger
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import java.net.URI

/**
 * Connects to a browser or Node.js inspector: lists its targets with GET /json, then turns the
 * same socket into the WebSocket of the chosen target.
 */
open class WipRemoteVmConnection : RemoteVmConnection<WipVm>() {
  override fun connectDebugger(channel: Channel, result: AsyncPromise<WipVm>) {
    val address = address!!
    // The logger may be null, so every use below is null-safe.
    val debugMessageQueue = createDebugLogger("js.debugger.wip.log")?.also { it.closeOnChannelClose(channel) }
    // The target list may be up to 1 shl 20 = 1 048 576 bytes.
    channel.pipeline().addLast(HttpClientCodec(), HttpObjectAggregator(1 shl 20), object : SimpleChannelInboundHandler<FullHttpResponse>() {
      override fun channelRead0(context: ChannelHandlerContext, response: FullHttpResponse) {
        // Every target keeps this connection's address. A missing id or webSocketDebuggerUrl
        // becomes null. A body that is not a JSON array throws here and reaches exceptionCaught.
        val pages = JsonParser.parseString(response.content().toString(Charsets.UTF_8)).asJsonArray.map {
          val target = it.asJsonObject
          PageConnection(target.get("id")?.asString, address, target.get("webSocketDebuggerUrl")?.asString)
        }
        // Removed before switching, so the handshake response goes to the WebSocket handler that
        // connectDebugger adds, not to this list parser.
        context.pipeline().remove(this)
        if (!processPageConnections(context, debugMessageQueue, pages, result)) {
          result.setError("No page to debug at ${address.hostString}:${address.port}")
          context.close()
        }
      }

      override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
        result.setError(cause)
        context.close()
      }
    })
    // The inspector builds the targets' WebSocket URLs from the Host header.
    val request = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/json")
    request.headers().set(HttpHeaderNames.HOST, "${address.hostString}:${address.port}")
    channel.writeAndFlush(request)
  }

  /** Connects to the first target that can be debugged; false when there is none. */
  protected open fun processPageConnections(context: ChannelHandlerContext, debugMessageQueue: MessagingLogger?, pageConnections: List<PageConnection>,
                                            result: AsyncPromise<WipVm>): Boolean {
    // For targets [A without URL, B with URL], B is chosen.
    val page = pageConnections.firstOrNull { it.webSocketDebuggerUrl != null } ?: return false
    connectDebugger(page, context, result, debugMessageQueue)
    return true
  }

  /** Opens the WebSocket of [page] on the channel; once the debugger is enabled, [result] gets the VM and the VM runs. */
  fun connectDebugger(page: PageConnection, context: ChannelHandlerContext, result: AsyncPromise<WipVm>, debugMessageQueue: MessagingLogger?) {
    val channel = context.channel()
    // The !! throws for a page without a URL. No subprotocol is asked for, and frames may be up to
    // Int.MAX_VALUE bytes.
    val handshaker = WebSocketClientHandshakerFactory.newHandshaker(URI(page.webSocketDebuggerUrl!!), WebSocketVersion.V13, null, false,
                                                                    EmptyHttpHeaders.INSTANCE, Int.MAX_VALUE)
    // The VM exists before the handshake, so the handler below can feed it.
    val vm = StandaloneWipVm(debugEventListener, channel, debugMessageQueue)
    channel.pipeline().addLast(object : SimpleChannelInboundHandler<Any>() {
      override fun channelRead0(context: ChannelHandlerContext, message: Any) {
        // The first message after the handshake request is the HTTP upgrade response, still
        // delivered as a FullHttpResponse by the codec and aggregator.
        if (!handshaker.isHandshakeComplete) {
          handshaker.finishHandshake(context.channel(), message as FullHttpResponse)
          // The aggregator goes just before this handler, under a generated name, so fragmented
          // frames arrive as one frame.
          context.pipeline().addBefore(context.name(), null, WebSocketFrameAggregator(Int.MAX_VALUE))
          vm.enableDebugger()
            .onSuccess {
              // result gets the VM only after the debugger is enabled, and only then is the VM
              // told to run.
              result.setResult(vm)
              vm.runIfWaitingForDebugger()
            }
            .onError { result.setError(it) }
        }
        else if (message is TextWebSocketFrame) {
          val text = message.text()
          debugMessageQueue?.add(text)
          vm.commandProcessor.processIncoming(text)
        }
        else if (message is CloseWebSocketFrame) {
          // A close frame closes the channel. Other frame types are ignored.
          context.close()
        }
      }

      override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
        result.setError(cause)
        context.close()
      }
    })
    // The handshake is sent only after the handler is in the pipeline, so the upgrade response is
    // not missed.
    handshaker.handshake(channel)
  }

  private class StandaloneWipVm(debugListener: DebugEventListener, channel: Channel, debugMessageQueue: MessagingLogger?) :
    WipVm(debugListener), StandaloneVmHelper.VmEx {
    override val commandProcessor = object : WipCommandProcessor() {
      override fun write(message: Request<*>): Boolean {
        // On an inactive channel the message is neither logged nor sent, and false is returned.
        if (!channel.isActive) {
          return false
        }
        debugMessageQueue?.add(message.buffer)
        channel.writeAndFlush(TextWebSocketFrame(message.buffer))
        return true
      }
    }

    override val attachStateManager = StandaloneVmHelper(this, commandProcessor, channel)

    /**
     * No disconnect request is sent.
     */
    override fun createDisconnectRequest(): Request<*>? = null
  }
}
