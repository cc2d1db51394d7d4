// Stand-in for the JavaScript plug-in's browser connection manager: the browsers' extensions are the clients of the built-in server's JSON-RPC web socket.
package com.intellij.javascript.debugger.browserConnection

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.ClientListenerAdapter
import org.jetbrains.io.jsonRpc.JsonRpcServer

class BrowserConnectionManager {
  val rpcServer: JsonRpcServer? = JsonRpcServer()

  fun addWebSocketServerListener(listener: ClientListenerAdapter, parentDisposable: Disposable) {
    rpcServer!!.listeners.add(listener)
    Disposer.register(parentDisposable) { rpcServer.listeners.remove(listener) }
  }

  /** The connected extension, or the first one to connect while [parentDisposable] lives. */
  fun getConnectedBrowser(browser: WebBrowser, parentDisposable: Disposable): Promise<Client> {
    val result = AsyncPromise<Client>()
    addWebSocketServerListener(object : ClientListenerAdapter() {
      override fun connected(client: Client) { result.setResult(client) }
    }, parentDisposable)
    rpcServer!!.clients.values.firstOrNull()?.let { result.setResult(it) }
    return result
  }

  companion object {
    private val instance = BrowserConnectionManager()
    @JvmStatic fun getInstance() = instance
  }
}
