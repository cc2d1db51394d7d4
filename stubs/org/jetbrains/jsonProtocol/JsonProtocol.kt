// Stand-in for the script-debugger library's JSON protocol support: requests written as JSON, one reflective reader for protocol interfaces, event maps.
package org.jetbrains.jsonProtocol

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonWriter
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import org.jetbrains.io.JsonReaderEx
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private val gson = Gson()

abstract class OutMessage {
  private val out = StringWriter()
  val writer: JsonWriter = JsonWriter(out).also { it.beginObject() }

  fun writeString(name: String, value: CharSequence?) { if (value != null) writer.name(name).value(value.toString()) }
  fun writeBoolean(name: String, value: Boolean) { writer.name(name).value(value) }
  fun writeValue(name: String, value: Any?) { if (value != null) { writer.name(name); gson.toJson(gson.toJsonTree(value), writer) } }

  protected fun params(): String { writer.endObject(); writer.flush(); return out.toString() }
}

fun OutMessage.writeInt(name: String, value: Int) { writer.name(name).value(value.toLong()) }

abstract class Request<RESULT>(val methodName: String) : OutMessage() {
  protected open val idKeyName: String get() = "id"
  protected open val methodKeyName: String get() = "method"
  protected open val argumentsKeyName: String get() = "params"
  protected open val omitEmptyArguments: Boolean get() = false
  protected open fun writeExtra(writer: JsonWriter) {}

  lateinit var buffer: ByteBuf
    private set

  fun finalize(id: Int) {
    val text = StringWriter()
    JsonWriter(text).run {
      beginObject()
      name(idKeyName).value(id.toLong())
      name(methodKeyName).value(methodName)
      writeExtra(this)
      params().let { if (it != "{}" || !omitEmptyArguments) name(argumentsKeyName).jsonValue(it) }
      endObject()
      flush()
    }
    buffer = Unpooled.copiedBuffer(text.toString(), Charsets.UTF_8)
  }
}

interface JsonObjectBased {
  val deferredReader: JsonReaderEx
}

fun <T> readJson(type: Class<T>, reader: JsonReaderEx): T = readJson(type, JsonParser.parseReader(reader))

@Suppress("UNCHECKED_CAST")
fun <T> readJson(type: Class<T>, json: JsonElement): T = convert(json, type) as T

private fun raw(element: JsonElement): Any? = when {
  element.isJsonNull -> null
  element.isJsonPrimitive -> element.asString
  else -> gson.fromJson(element, Any::class.java)
}

private fun normalise(name: String) = name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").replace(Regex("[^A-Za-z0-9]+"), "_").uppercase()

private fun absent(type: Type): Any? = when (type) {
  Int::class.javaPrimitiveType -> -1
  Long::class.javaPrimitiveType -> -1L
  Double::class.javaPrimitiveType -> -1.0
  Boolean::class.javaPrimitiveType -> false
  else -> null
}

private fun convert(element: JsonElement?, type: Type): Any? {
  if (element == null || element is JsonNull) return absent(type)
  if (type is WildcardType) return convert(element, type.upperBounds[0])
  if (type is ParameterizedType) {
    val raw = type.rawType as Class<*>
    return if (List::class.java.isAssignableFrom(raw) || Collection::class.java == raw) element.asJsonArray.map { convert(it, type.actualTypeArguments[0]) }
    else gson.fromJson(element, Map::class.java)
  }
  val c = type as Class<*>
  return when {
    c == String::class.java -> if (element.isJsonPrimitive) element.asString else element.toString()
    c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> element.asInt
    c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> element.asLong
    c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType -> element.asDouble
    c == Boolean::class.javaPrimitiveType || c == Boolean::class.javaObjectType -> element.asBoolean
    c == Any::class.java -> raw(element)
    c == JsonReaderEx::class.java -> JsonReaderEx(element.toString())
    c == JsonObjectBased::class.java -> object : JsonObjectBased { override val deferredReader get() = JsonReaderEx(element.toString()) }
    c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == normalise(element.asString) }
    List::class.java.isAssignableFrom(c) || Map::class.java.isAssignableFrom(c) -> raw(element)
    c.isInterface && element is JsonObject -> Proxy.newProxyInstance(c.classLoader, arrayOf(c), ValueHandler(element))
    else -> gson.fromJson(element, c)
  }
}

private object NULL

private class ValueHandler(private val json: JsonObject) : InvocationHandler {
  private val cache = ConcurrentHashMap<Method, Any>()

  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    when (method.name) {
      "toString" -> if (args == null) return json.toString()
      "hashCode" -> if (args == null) return System.identityHashCode(proxy)
      "equals" -> if (args?.size == 1) return proxy === args[0]
    }
    if (method.isDefault) return InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
    val value = cache.getOrPut(method) { convert(fieldNames(method.name).firstNotNullOfOrNull { json.get(it) }, method.genericReturnType) ?: NULL }
    return if (value === NULL) null else value
  }

  private fun fieldNames(name: String): List<String> {
    val names = arrayListOf(name)
    var n = name
    while (true) {
      val prefix = if (n.startsWith("get") && n.length > 3) 3 else if (n.startsWith("is") && n.length > 2) 2 else break
      if (!n[prefix].isUpperCase()) break
      n = n.substring(prefix).replaceFirstChar { it.lowercaseChar() }
      names.add(n)
    }
    return names
  }
}

open class EventType<T, R>(val methodName: String, private val reader: (R, JsonReaderEx) -> T) {
  fun read(protocolReader: R, data: JsonReaderEx): T = reader(protocolReader, data)
}

inline fun <reified T, R> EventType(methodName: String): EventType<T, R> = EventType(methodName) { _, data -> readJson(T::class.java, data) }

class EventMap<R>(private val protocolReader: R) {
  private val handlers = ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<EventType<*, R>, (Any?) -> Unit>>>()

  @Suppress("UNCHECKED_CAST")
  fun <T> add(type: EventType<T, R>, handler: (T) -> Unit) {
    handlers.computeIfAbsent(type.methodName) { CopyOnWriteArrayList() }.add(type to (handler as (Any?) -> Unit))
  }

  fun <T> remove(type: EventType<T, R>, handler: (T) -> Unit) {
    handlers[type.methodName]?.removeIf { it.second === handler }
  }

  fun handleEvent(method: String, data: JsonReaderEx?): Boolean {
    val list = handlers[method]?.takeIf { it.isNotEmpty() } ?: return false
    val text = data?.let { JsonParser.parseReader(it).toString() } ?: "{}"
    val event = list.first().first.read(protocolReader, JsonReaderEx(text))
    list.forEach { it.second(event) }
    return true
  }
}
