/*
 * Runs a debugger connection to a Chrome tab through the browser extension and the IDE's built-in
 * server. open shows a waiting state and listens for the extension's client disconnecting. It also
 * arms a 10-second error balloon, then hands the connected browser to OpenUrlInBrowser. connect
 * later builds the JbWipVm for one client and tab, registers and enables it, and then either
 * bootstraps a preliminary page or starts processing at once. The listener, the alarm and the VM
 * are all registered with this object as their disposable parent.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager
import com.intellij.javascript.debugger.browserConnection.WebBrowserConnectorBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.Alarm
import com.intellij.util.Url
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.jetbrains.debugger.wip.ChromeExtensionUtil
import com.jetbrains.debugger.wip.WipVmBootstrap
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.ide.BuiltInServerManager
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.ClientListenerAdapter

class ExtBackedChromeConnection(override val browser: WebBrowser) : VmConnection<JbWipVm>(), Disposable {
  /**
   * Reads vm on each access, so the disconnect listener sees the VM set by connect, or null if
   * connect has not run yet.
   */
  private val jbVm: JbWipVm?
    get() = vm

  fun open(url: Url, project: Project, usePreliminaryPage: Boolean) {
    val port = BuiltInServerManager.getInstance().port
    setState(ConnectionStatus.WAITING_FOR_CONNECTION, WebBrowserConnectorBundle.message("chrome.waiting.for.connection", browser.name, port), ChromeExtensionUtil.ExtLinkListener(browser, project))

    val browserConnectionManager = BrowserConnectionManager.getInstance()
    browserConnectionManager.addWebSocketServerListener(object : ClientListenerAdapter() {
      override fun disconnected(client: Client) {
        val jbVm = jbVm
        // The websocket server is shared, so only the disconnect of the client backing this VM
        // closes this connection.
        if (jbVm != null && jbVm.remoteDebugger.client == client) {
          try {
            jbVm.clientDisconnected()
          }
          finally {
            // In finally, so the connection is closed even if clientDisconnected throws.
            close("${ConnectionStatus.DISCONNECTED.statusText} (browser disconnected)", ConnectionStatus.DISCONNECTED)
          }
        }
      }
    }, this)

    // Shared through OpenUrlInBrowser with HideErrorBalloon, which hides the balloon only when
    // this flag shows it was really displayed.
    val errorBalloonShown = AtomicReference<Boolean?>()
    errorBalloonShown.set(false)
    val errorBalloonAlarm = Alarm(this)
    // Fires after 10000 ms unless the alarm is disposed first, which HideErrorBalloon does once a
    // browser result arrives.
    errorBalloonAlarm.addRequest({
      errorBalloonShown.set(true)
      ToolWindowManager.getInstance(project).notifyByBalloon(ToolWindowId.DEBUG, MessageType.ERROR, WebBrowserConnectorBundle.message("chrome.balloon.waiting.for.connection", port), null, ChromeExtensionUtil.ExtLinkListener(browser, project))
    }, 10000, ModalityState.NON_MODAL)

    browserConnectionManager.getConnectedBrowser(browser, this).onSuccess(OpenUrlInBrowser(this, url, usePreliminaryPage, errorBalloonAlarm, errorBalloonShown, project))
  }
  fun connect(browserConnection: Client, tabId: Int, url: Url, usePreliminaryPage: Boolean) {
    // The non-null assertion throws if the connection manager has no RPC server at this point.
    val vm = JbWipVm(this, debugEventListener, RemoteDebugger(BrowserConnectionManager.getInstance().rpcServer!!, browserConnection, tabId))
    this.vm = vm
    // Ties the VM's lifetime to this connection, so disposing the connection also disposes the VM.
    Disposer.register(this, vm)

    debuggerService.registerConnection(browserConnection, tabId, vm)
    vm.enableDebugger()

    setState(ConnectionStatus.CONNECTED, "Connected to JetBrains Chrome Extension")

    if (usePreliminaryPage) {
      // With a preliminary page, the bootstrapped VM first navigates to url, and processing starts
      // only when that navigation succeeds.
      WipVmBootstrap(vm).init().navigate(url).onSuccess(StartProcessing(this))
    }
    else {
      startProcessing()
    }
  }

  fun externallyDetached() {
    // Disposes the VM, listener and alarm before close reports the DETACHED status.
    Disposer.dispose(this)
    close("${ConnectionStatus.DISCONNECTED.statusText} (tab was closed or Web Inspector was opened or explicitly detached via Chrome info bar)",
        ConnectionStatus.DETACHED)
  }
}
