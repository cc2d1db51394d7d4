// Stand-in for the IDE's browser extension, written from its callers: a JSON-RPC client of the IDE's web socket that opens a tab of a Chromium (at its DevTools address) for each URL asked, relays the tab's protocol messages both ways, and tells the IDE when a tab is detached or asks to be inspected.
package com.intellij.javascript.debugger.browserConnection

import com.google.gson.Gson
import com.google.gson.JsonParser
import org.jetbrains.ide.BuiltInServerManager
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ChromeExtension(private val chromium: InetSocketAddress) : AutoCloseable {
  private val http = HttpClient.newHttpClient()
  private val tabs = ConcurrentHashMap<Int, WebSocket>()
  private val lastTabId = AtomicInteger()
  private val ide = connect("ws://127.0.0.1:${BuiltInServerManager.getInstance().port}/jsonrpc", {}) { ide, text ->
    val message = JsonParser.parseString(text).asJsonObject
    val params = message["params"].asJsonArray
    when (message["method"].asString) {
      "openUrl" -> send(ide, mapOf("id" to message["id"].asInt, "result" to open(ide, if (params[1].asBoolean) "about:blank" else params[0].asString)))
      "sendCommand" -> send(tabs[params[0].asInt]!!, params[1].asString)
      "detach" -> tabs.remove(params[0].asInt)?.abort()
    }
  }

  private fun connect(uri: String, closed: () -> Unit, received: (WebSocket, String) -> Unit): WebSocket =
    http.newWebSocketBuilder().buildAsync(URI(uri), object : WebSocket.Listener {
      private val text = StringBuilder()

      override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) try { System.err.println("DBG <- $uri: " + text.take(150)); received(webSocket, text.toString()) } catch (e: Throwable) { System.err.println("DBG exc $uri"); e.printStackTrace() } finally { text.setLength(0) }
        webSocket.request(1)
        return null
      }

      override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? = null.also { System.err.println("DBG onClose $uri " + Thread.currentThread()); closed() }

      override fun onError(webSocket: WebSocket, error: Throwable) { System.err.println("DBG onError $uri $error"); closed() }
    }).join()

  private fun send(webSocket: WebSocket, message: Any) = synchronized(webSocket) { System.err.println("DBG -> " + (message as? String ?: Gson().toJson(message)).take(150)); webSocket.sendText(message as? String ?: Gson().toJson(message), true).join() }

  private fun tell(ide: WebSocket, method: String, vararg params: Any) = send(ide, mapOf("method" to "debugger.$method", "params" to params))

  /** Opens a tab at [url] and attaches to it; the tab's id. */
  private fun open(ide: WebSocket, url: String): Int {
    val request = HttpRequest.newBuilder(URI("http://${chromium.hostString}:${chromium.port}/json/new?$url")).PUT(HttpRequest.BodyPublishers.noBody()).build()
    val target = JsonParser.parseString(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).asJsonObject
    val tabId = lastTabId.incrementAndGet()
    tabs[tabId] = connect(target["webSocketDebuggerUrl"].asString, { if (tabs.remove(tabId) != null) tell(ide, "detached", tabId) }) { _, text -> tell(ide, "message", tabId, text) }
    return tabId
  }

  /** The user asks the IDE to debug a new tab at [url]. */
  fun inspect(url: String) = tell(ide, "inspect", open(ide, url), url)

  /** The browser quits. */
  override fun close() = ide.abort()
}
