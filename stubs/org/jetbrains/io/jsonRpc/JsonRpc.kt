// Stand-in for the host IDE's JSON-RPC over web sockets: {"method": "domain.name", "params": [...]} calls a plugin.xml jsonRpcDomain's method with the client first; calls to a client carry an id that its {"id", "result" | "error"} answers.
package org.jetbrains.io.jsonRpc

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.openapi.application.PluginDescriptor
import io.netty.channel.Channel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class Client(private val channel: Channel) {
  internal val calls = ConcurrentHashMap<Int, AsyncPromise<Any?>>()
  internal fun send(message: Any) { channel.writeAndFlush(TextWebSocketFrame(Gson().toJson(message))) }
}

open class ClientListenerAdapter {
  open fun connected(client: Client) {}
  open fun disconnected(client: Client) {}
}

class JsonRpcServer {
  private val domains = PluginDescriptor.elements("jsonRpcDomain")
    .associate { it.getAttributeValue("name") to lazy { Class.forName(it.getAttributeValue("implementation")).getField("INSTANCE").get(null) } }
  val clients = ConcurrentHashMap<Channel, Client>()
  val listeners = CopyOnWriteArrayList<ClientListenerAdapter>()
  private val lastId = AtomicInteger()

  fun send(client: Client, method: String, vararg params: Any?) = client.send(mapOf("method" to method, "params" to params))

  /** The client's answer: a number is a Double. */
  @Suppress("UNCHECKED_CAST")
  fun <T> call(client: Client, method: String, vararg params: Any?): Promise<T> {
    val id = lastId.incrementAndGet()
    val result = AsyncPromise<Any?>().also { client.calls[id] = it }
    client.send(mapOf("id" to id, "method" to method, "params" to params))
    return result as Promise<T>
  }

  fun connected(channel: Channel) = Client(channel).let { client -> clients[channel] = client; listeners.forEach { it.connected(client) } }

  fun disconnected(channel: Channel) = clients.remove(channel)?.let { client -> listeners.forEach { it.disconnected(client) } }

  fun messageReceived(channel: Channel, text: String) {
    val client = clients[channel]!!
    val message = JsonParser.parseString(text).asJsonObject
    message["id"]?.let { id ->
      val call = client.calls.remove(id.asInt)!!
      message["error"]?.let { call.setError(it.asString) } ?: call.setResult(Gson().fromJson(message["result"], Any::class.java))
      return
    }
    val (domainName, methodName) = message["method"].asString.split('.')
    val domain = domains[domainName]!!.value
    val method = domain.javaClass.methods.first { it.name == methodName }
    val params = message["params"].asJsonArray.mapIndexed { i, param -> Gson().fromJson(param, method.parameterTypes[i + 1]) }
    method.invoke(domain, client, *params.toTypedArray())
  }
}
