package com.jetbrains.debugger.wip.extension

import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.AttachStateManager
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm

/** A browser tab debugged through the browser's extension: its commands and messages go through [remoteDebugger] and [debuggerService]. */
class JbWipVm(val connection: ExtBackedChromeConnection, debugListener: DebugEventListener, val remoteDebugger: RemoteDebugger) : WipVm(debugListener), Disposable {
  override val commandProcessor = object : WipCommandProcessor() {
    override fun write(message: Request<*>): Boolean {
      remoteDebugger.send(message.buffer.toString(Charsets.UTF_8))
      return true
    }
  }

  override val attachStateManager = object : AttachStateManager {
    override val isAttached: Boolean get() = findVm(remoteDebugger.tabId) === this@JbWipVm

    override fun detach(): Promise<*> = resolvedPromise(remoteDebugger.detach())
  }

  /** The extension is gone: pending and later commands fail. */
  fun clientDisconnected() = commandProcessor.messageManager.closed()

  override fun dispose() = debuggerService.unregisterConnection(this)
}
