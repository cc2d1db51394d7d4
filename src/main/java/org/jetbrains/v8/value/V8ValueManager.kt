package org.jetbrains.v8.value

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.StandaloneVmHelper
import org.jetbrains.debugger.ValueManager
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.V8Vm
import org.jetbrains.v8.protocol.Lookup
import org.jetbrains.v8.protocol.ObjectDescriptor
import org.jetbrains.v8.protocol.PropertyDescriptor
import org.jetbrains.v8.protocol.SomeHandle
import org.jetbrains.v8.protocol.ValueHandle
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

internal val TYPES_WITH_ACCURATE_DISPLAY = EnumSet.of(ValueType.NUMBER, ValueType.BOOLEAN, ValueType.NULL, ValueType.UNDEFINED)

internal fun calculateType(typeString: String?, className: String?, tolerateNullType: Boolean): ValueType {
  val type = fromJsonTypeAndClassName(typeString, className)
  // A null type is returned as OBJECT only when tolerateNullType is set; otherwise the value is
  // rejected with an exception.
  if (type == null) {
    if (tolerateNullType) {
      return ValueType.OBJECT
    }
    else {
      throw IllegalStateException("Bad value object")
    }
  }
  return type
}

private val PROTOCOL_TYPE_TO_ENUM by lazy {
  hashMapOf(
    "undefined" to ValueType.UNDEFINED,
    "null" to ValueType.NULL,
    "boolean" to ValueType.BOOLEAN,
    "number" to ValueType.NUMBER,
    "string" to ValueType.STRING,
    "object" to ValueType.OBJECT,
    "function" to ValueType.FUNCTION
  )
}

fun fromJsonTypeAndClassName(protocolType: String?, className: String?): ValueType? {
  if (protocolType == null) {
    return null
  }

  // The class name wins over the protocol type: "Array" always gives ARRAY and "Date" gives
  // OBJECT. An unrecognised protocol type string returns null.
  if (className != null) {
    when (className) {
      CLASSNAME_DATE -> return ValueType.OBJECT
      CLASSNAME_ARRAY -> return ValueType.ARRAY
    }
  }

  return PROTOCOL_TYPE_TO_ENUM[protocolType]
}

private val CLASSNAME_DATE = "Date"
private val CLASSNAME_ARRAY = "Array"

/** Makes values of handles and of the descriptors of our debugger support, and keeps them by handle or id. */
class V8ValueManager(val vm: V8Vm) : ValueManager() {
  private val values = ConcurrentHashMap<Int, Value>()

  fun getValue(id: Int): Value? = values[id]

  /** Scripts and contexts among the refs give null. */
  fun addHandleFromRefs(handle: SomeHandle): Value? {
    if (handle.type() == "script" || handle.type() == "context") {
      return null
    }
    return createValue(handle).also { values[handle.handle()] = it }
  }

  fun createValue(handle: ValueHandle): Value {
    val type = calculateType(handle.type(), handle.className(), true)
    return when {
      type == ValueType.FUNCTION -> V8Function(handle, this)
      type.isObjectType -> V8Object(type, handle, this)
      else -> PrimitiveValue(type, handle.value()?.toString() ?: handle.text())
    }
  }

  fun createValue(descriptor: ObjectDescriptor): Value {
    val type = calculateType(descriptor.type, descriptor.className, true)
    val value = if (type == ValueType.FUNCTION) FunctionReference(descriptor, this) else ObjectReference(type, descriptor, this)
    values[descriptor.id] = value
    return value
  }

  /** Null while the object of the property is not known here. */
  fun createValue(descriptor: PropertyDescriptor): Value? =
    if (descriptor.objectId != -1) getValue(descriptor.objectId) else PrimitiveValue(calculateType(descriptor.type, null, true), descriptor.value)

  /** The values of [handles] and of the refs that came with them, by handle. */
  fun lookup(handles: List<Int>): Promise<Map<Int, Value?>> = inChannelThread {
    vm.commandProcessor.send(Lookup(handles)).then { body ->
      val result = HashMap<Int, Value?>()
      for (handle in vm.commandProcessor.lastSuccessResponse().base.refs().orEmpty() + body.values) {
        result[handle.handle()] = addHandleFromRefs(handle)
      }
      result
    }
  }

  /**
   * Sends in the channel's thread, which reads the response only after [request] has added its handlers: those that
   * read the last response must run while it is read.
   */
  internal fun <T> inChannelThread(request: () -> Promise<T>): Promise<T> {
    val eventLoop = (vm.attachStateManager as? StandaloneVmHelper)?.channelIfActive?.eventLoop()
    if (eventLoop == null || eventLoop.inEventLoop()) {
      return request()
    }
    val result = AsyncPromise<T>()
    eventLoop.execute { request().onSuccess { result.setResult(it) }.onError { result.setError(it) } }
    return result
  }
}
