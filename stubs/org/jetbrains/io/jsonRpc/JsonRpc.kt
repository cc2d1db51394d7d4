// Stand-in for the host IDE's JSON-RPC server: {"method": "domain.name", "params"} calls a plugin.xml jsonRpcDomain object; {"id", "result"} answers a call.
package org.jetbrains.io.jsonRpc

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.openapi.application.PluginDescriptor
import io.netty.channel.Channel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import org.jetbrains.concurrency.AsyncPromise
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

class Client(internal val channel: Channel)

open class ClientListenerAdapter {
  open fun connected(client: Client) {}
  open fun disconnected(client: Client) {}
}

class JsonRpcServer {
  private val domains = PluginDescriptor.elements("jsonRpcDomain").associate { it.getAttributeValue("name") to it.getAttributeValue("implementation") }
  private val calls = ConcurrentHashMap<Int, AsyncPromise<Any?>>()
  private val lastId = AtomicInteger()
  val clients = ConcurrentHashMap<Channel, Client>()
  val listeners = CopyOnWriteArrayList<ClientListenerAdapter>()

  fun send(client: Client, method: String, vararg params: Any?, id: Int? = null) {
    client.channel.writeAndFlush(TextWebSocketFrame(Gson().toJson(mapOf("id" to id, "method" to method, "params" to params))))
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> call(client: Client, method: String, vararg params: Any?) = AsyncPromise<T>().also {
    val id = lastId.incrementAndGet()
    calls[id] = it as AsyncPromise<Any?>
    send(client, method, *params, id = id)
  }

  fun connected(channel: Channel) = Client(channel).let { client -> clients[channel] = client; listeners.forEach { it.connected(client) } }

  fun disconnected(channel: Channel) = clients.remove(channel)?.let { client -> listeners.forEach { it.disconnected(client) } }

  fun messageReceived(channel: Channel, text: String) {
    val message = JsonParser.parseString(text).asJsonObject
    if (message.has("id")) calls.remove(message["id"].asInt)!!.setResult(Gson().fromJson(message["result"], Any::class.java))
    else {
      val (domainName, methodName) = message["method"].asString.split('.')
      val domain = Class.forName(domains[domainName]).getField("INSTANCE").get(null)
      val method = domain.javaClass.methods.first { it.name == methodName }
      method.invoke(domain, clients[channel], *message["params"].asJsonArray.mapIndexed { i, param -> Gson().fromJson(param, method.parameterTypes[i + 1]) }.toTypedArray())
    }
  }
}
