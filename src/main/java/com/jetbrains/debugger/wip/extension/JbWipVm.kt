/*
 * Backs a WipVm with the browser extension's JSON-RPC link instead of a socket. Commands go out as
 * sendCommand calls through RemoteDebugger, which adds the client and tab id to each call. Replies
 * arrive through DebuggerService.message. The VM counts as attached while the first registry entry
 * with its tab id is this instance. Detaching sends detach and drops the VM from the registry.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.AttachStateManager
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.JsonRpcServer
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm

/** A tab debugged through the browser's extension; [debuggerService] hands it the tab's messages. */
class JbWipVm(val connection: ExtBackedChromeConnection, debugListener: DebugEventListener, val remoteDebugger: RemoteDebugger) : WipVm(debugListener), Disposable {
  override val commandProcessor = object : WipCommandProcessor() {
    override fun write(message: Request<*>) = true.also { remoteDebugger.send("sendCommand", message.buffer.toString(Charsets.UTF_8)) }
  }

  override val attachStateManager = object : AttachStateManager {
    override val isAttached get() = findVm(remoteDebugger.tabId) === this@JbWipVm
    override fun detach() = resolvedPromise(remoteDebugger.send("detach")).also { DebuggerService.vms.values.remove(this@JbWipVm) }
  }

  fun clientDisconnected() = commandProcessor.messageManager.closed()

  override fun dispose() {}
}

class RemoteDebugger(private val rpcServer: JsonRpcServer, val client: Client, val tabId: Int) {
  fun send(method: String, vararg params: Any) = rpcServer.send(client, method, tabId, *params)
}
