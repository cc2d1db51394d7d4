package org.jetbrains.v8

import io.netty.channel.Channel
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.connection.RemoteVmConnection

/** A connection to V8's debug port; the VM is bootstrapped once the debugger has set its breakpoints on start. */
class V8RemoteVmConnection(private val debugLogFileSuffix: String = "") : RemoteVmConnection<V8Vm>() {
  override fun connectDebugger(channel: Channel, result: AsyncPromise<V8Vm>) {
    // Queued before the VM is created, so a break that comes during start waits for bootstrap.
    executeOnStart { it.bootstrap() }
    StandaloneV8Vm(channel, debugEventListener, result, debugLogFileSuffix)
  }
}
