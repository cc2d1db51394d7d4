// Stand-in for the script-debugger library's VM connections: state, debug listeners, and a netty socket to an address.
package org.jetbrains.debugger.connection

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.Disposable
import com.intellij.util.io.socketConnection.ConnectionStatus
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelInitializer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm
import org.jetbrains.ide.BuiltInServerManager
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.HyperlinkListener

class ConnectionState(val status: ConnectionStatus, val message: String = status.statusText, val messageLinkListener: HyperlinkListener? = null) {
  override fun toString() = message
}

abstract class VmConnection<T : Vm> : Disposable {
  open val browser: WebBrowser? get() = null

  @Volatile var vm: T? = null
    protected set

  @Volatile var state = ConnectionState(ConnectionStatus.NOT_CONNECTED)
    private set

  private val stateListeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
  private val debugListeners = CopyOnWriteArrayList<DebugEventListener>()
  private val started = AsyncPromise<T>()

  /** Forwards every event to the listeners added by [addDebugListener]. */
  val debugEventListener: DebugEventListener = Proxy.newProxyInstance(DebugEventListener::class.java.classLoader, arrayOf(DebugEventListener::class.java)) { _, method, args ->
    if (method.declaringClass == DebugEventListener::class.java) debugListeners.forEach { method.invoke(it, *(args ?: emptyArray())) }
    null
  } as DebugEventListener

  fun addDebugListener(listener: DebugEventListener) { debugListeners.add(listener) }

  fun stateChanged(listener: (ConnectionState) -> Unit) { stateListeners.add(listener) }

  /** Runs [handler] with the VM once processing has started. */
  fun executeOnStart(handler: (T) -> Unit) { started.onSuccess(handler) }

  fun setState(status: ConnectionStatus, message: String? = null, messageLinkListener: HyperlinkListener? = null) {
    val newState = ConnectionState(status, message ?: status.statusText, messageLinkListener)
    state = newState
    stateListeners.forEach { it(newState) }
  }

  /** The VM is ready: the debugger front end may set breakpoints and listen to it. */
  fun startProcessing() { vm?.let { started.setResult(it) } }

  fun close(message: String?, status: ConnectionStatus) {
    if (state.status == status) return
    setState(status, message)
  }

  open fun detachAndClose(): Promise<*> {
    val vm = vm ?: return Promises.resolvedPromise<Any?>(null).also { close(null, ConnectionStatus.DISCONNECTED) }
    return vm.attachStateManager.detach().onProcessed { close(null, ConnectionStatus.DISCONNECTED) }
  }

  override fun dispose() {}
}

/** Opens a socket to an address and lets the subclass make a VM on it. */
abstract class RemoteVmConnection<VmT : Vm> : VmConnection<VmT>() {
  @Volatile var address: InetSocketAddress? = null
    private set

  /** Sets up the protocol on the connected [channel] and completes [result] with the VM. */
  protected abstract fun connectDebugger(channel: Channel, result: AsyncPromise<VmT>)

  fun open(address: InetSocketAddress): Promise<VmT> {
    this.address = address
    setState(ConnectionStatus.WAITING_FOR_CONNECTION, "Connecting to ${address.hostString}:${address.port}")
    val result = AsyncPromise<VmT>()
    result
      .onSuccess { vm = it; setState(ConnectionStatus.CONNECTED, "Connected to ${address.hostString}:${address.port}"); startProcessing() }
      .onError { setState(ConnectionStatus.CONNECTION_FAILED, it.message) }
    // The connect is attempted once, and any failure goes straight to result as an error, unlike
    // the library's RemoteVmConnection, which keeps retrying the address until the debuggee
    // answers or it is stopped.
    BuiltInServerManager.getInstance().createClientBootstrap()
      .handler(object : ChannelInitializer<Channel>() { override fun initChannel(channel: Channel) {} })
      .connect(address)
      .addListener { future ->
        if (!future.isSuccess) { result.setError(future.cause()); return@addListener }
        val channel = (future as ChannelFuture).channel()
        channel.closeFuture().addListener {
          result.setError("Connection closed")
          if (state.status == ConnectionStatus.CONNECTED) close("Disconnected", ConnectionStatus.DISCONNECTED)
        }
        try { connectDebugger(channel, result) } catch (e: Throwable) { result.setError(e); channel.close() }
      }
    return result
  }
}
