// Stand-in for the IDE's browser extension: a JSON-RPC client that opens Chromium tabs, relays their protocol messages, tells of detach and inspect.
package com.intellij.javascript.debugger.browserConnection

import com.google.gson.Gson
import com.google.gson.JsonParser
import org.jetbrains.ide.BuiltInServerManager
import java.net.URI
import java.net.http.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ChromeExtension(private val chromiumPort: Int) : AutoCloseable {
  private val http = HttpClient.newHttpClient()
  private val tabs = ConcurrentHashMap<Int, WebSocket>()
  private val lastTabId = AtomicInteger()
  private val ide = connect("ws://127.0.0.1:${BuiltInServerManager.getInstance().port}/jsonrpc") { ide, text ->
    val message = JsonParser.parseString(text).asJsonObject
    val params = message["params"].asJsonArray
    when (message["method"].asString) {
      "openUrl" -> send(ide, mapOf("id" to message["id"], "result" to open(ide, params[0].asString.takeUnless { params[1].asBoolean })))
      "sendCommand" -> send(tabs[params[0].asInt]!!, params[1].asString)
      "detach" -> tabs.remove(params[0].asInt)?.abort()
    }
  }

  private fun connect(uri: String, received: (WebSocket, String) -> Unit): WebSocket = http.newWebSocketBuilder().buildAsync(URI(uri), object : WebSocket.Listener {
    private val text = StringBuilder()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean) = null.also {
      text.append(data)
      if (last) received(webSocket, text.toString()).also { text.setLength(0) }
      webSocket.request(1)
    }
  }).join()

  private fun send(webSocket: WebSocket, message: Any) = synchronized(webSocket) { webSocket.sendText(message as? String ?: Gson().toJson(message), true).join() }

  private fun tell(ide: WebSocket, method: String, vararg params: Any) = send(ide, mapOf("method" to "debugger.$method", "params" to params))

  // a blank tab, loading the url unless null before the debugger comes: a load swaps the page's renderer
  private fun open(ide: WebSocket, url: String?): Int {
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$chromiumPort/json/new")).PUT(HttpRequest.BodyPublishers.noBody()).build()
    val target = JsonParser.parseString(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).asJsonObject
    val tabId = lastTabId.incrementAndGet()
    val loaded = CompletableFuture<Any?>()
    val tab = connect(target["webSocketDebuggerUrl"].asString) { _, text ->
      if (text.startsWith("{\"id\":0,")) loaded.complete(text) else tell(ide, "message", tabId, text)
      if ("\"Inspector.detached\"" in text && tabs.remove(tabId) != null) tell(ide, "detached", tabId)
    }
    if (url == null) loaded.complete(null) else send(tab, mapOf("id" to 0, "method" to "Page.navigate", "params" to mapOf("url" to url)))
    tabs[tabId] = tab.also { loaded.join() }
    return tabId
  }

  fun inspect(url: String) = tell(ide, "inspect", open(ide, url), url)

  // the browser quits, seen by the IDE on return
  override fun close() {
    ide.abort()
    while (BrowserConnectionManager.getInstance().rpcServer!!.clients.isNotEmpty()) Thread.sleep(10)
  }
}
