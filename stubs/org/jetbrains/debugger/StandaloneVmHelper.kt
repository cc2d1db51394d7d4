// Stand-in for the script-debugger library's helpers of a VM on a socket: attach state, detach, message log.
package org.jetbrains.debugger

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.rpc.CommandProcessor
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Paths

open class StandaloneVmHelper(private val vm: VmEx, private val messageProcessor: CommandProcessor<*, *, *>?, channel: Channel) : AttachStateManager {
  @Volatile private var channel: Channel? = channel

  init {
    channel.closeFuture().addListener {
      this.channel = null
      messageProcessor?.messageManager?.closed()
    }
  }

  val channelIfActive: Channel? get() = channel?.takeIf { it.isActive }

  override val isAttached: Boolean get() = channelIfActive != null

  override fun detach(): Promise<*> {
    val current = channelIfActive ?: return Promises.resolvedPromise()
    val done = AsyncPromise<Any?>()
    val close = { current.close().addListener { done.setResult(null) }; Unit }
    val request = vm.createDisconnectRequest()
    if (request == null || messageProcessor == null) close() else messageProcessor.send(request).onProcessed { close() }
    return done
  }

  interface VmEx : Vm {
    fun createDisconnectRequest(): Request<*>?
  }
}

class MessagingLogger(private val writer: Writer) {
  @Volatile private var closed = false

  fun add(message: CharSequence, marker: String = "IN") = synchronized(this) {
    if (!closed) { writer.write("$marker: $message\n"); writer.flush() }
  }

  fun add(message: ByteBuf, marker: String = "OUT") = add(message.toString(message.readerIndex(), message.readableBytes(), Charsets.UTF_8), marker)

  fun closeOnChannelClose(channel: Channel) {
    channel.closeFuture().addListener { synchronized(this) { closed = true; writer.close() } }
  }
}

fun createDebugLogger(property: String, suffix: String = ""): MessagingLogger? =
  System.getProperty(property)?.let { MessagingLogger(Files.newBufferedWriter(Paths.get(it + suffix))) }
