// Stand-in for the JavaScript plug-in's browser connections: the JSON-RPC clients.
package com.intellij.javascript.debugger.browserConnection

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.io.jsonRpc.*

class BrowserConnectionManager {
  val rpcServer: JsonRpcServer? = JsonRpcServer()

  fun addWebSocketServerListener(listener: ClientListenerAdapter, parentDisposable: Disposable) {
    rpcServer!!.listeners.add(listener)
    Disposer.register(parentDisposable) { rpcServer.listeners.remove(listener) }
  }

  fun getConnectedBrowser(browser: WebBrowser, parentDisposable: Disposable) = AsyncPromise<Client>().also { result ->
    addWebSocketServerListener(object : ClientListenerAdapter() { override fun connected(client: Client) { result.setResult(client) } }, parentDisposable)
    rpcServer!!.clients.values.firstOrNull()?.let { result.setResult(it) }
  }

  companion object {
    private val instance = BrowserConnectionManager()
    @JvmStatic fun getInstance() = instance
  }
}
