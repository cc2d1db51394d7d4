/*
 * Declares the runtime part of the protocol: remote object and preview interfaces read from
 * replies, result and event interfaces, and the requests that evaluate code, call functions and
 * list properties. A RemoteObjectValue's objectId is the handle that GetProperties and
 * CallFunctionOn take, and GetProperties always asks for previews. Evaluate writes its optional
 * flags only when they are given, while objectGroup goes to writeString even when null.
 */
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest

interface RemoteObjectValue {
  enum class Type { OBJECT, FUNCTION, UNDEFINED, STRING, NUMBER, BOOLEAN, SYMBOL, BIGINT }

  fun type(): Type
  fun value(): Any?
  val subtype: String?
  val className: String?
  val description: String?
  val unserializableValue: String?
  val objectId: String?
  val preview: ObjectPreviewValue?
}

interface ObjectPreviewValue {
  val description: String?
  fun properties(): List<PropertyPreviewValue>
  val overflow: Boolean
}

interface PropertyPreviewValue {
  fun type(): String
  val value: String?
  val subtype: String?
}

interface PropertyDescriptorValue {
  fun name(): String
  val value: RemoteObjectValue?
  val get: RemoteObjectValue?
  val writable: Boolean
}

interface InternalPropertyDescriptor {
  fun name(): String
  val value: RemoteObjectValue?
}

interface ExceptionDetailsValue {
  fun text(): String
}

interface EvaluateResult {
  fun result(): RemoteObjectValue
  val exceptionDetails: ExceptionDetailsValue?
}

interface GetPropertiesResult {
  fun result(): List<PropertyDescriptorValue>
  val internalProperties: List<InternalPropertyDescriptor>?
}

/**
 * This is not the debugger's CallFrameValue: this stack-trace frame holds url and position
 * directly and has no id to address it by.
 */
interface CallFrameValue {
  fun functionName(): String
  fun scriptId(): String
  fun url(): String
  val lineNumber: Int
  val columnNumber: Int
}

/**
 * Async traces chain through parent, and a walk over them ends at a null parent.
 */
interface StackTraceValue {
  val description: String?
  fun callFrames(): List<CallFrameValue>
  val parent: StackTraceValue?
}

interface ConsoleAPICalledEventData {
  /**
   * Inside this interface, EventType means this enum, which is why TYPE below spells out the
   * protocol library's EventType in full.
   */
  enum class EventType {
    LOG, DEBUG, INFO, ERROR, WARNING, DIR, DIRXML, TABLE, TRACE, CLEAR, START_GROUP, START_GROUP_COLLAPSED, END_GROUP, ASSERT, PROFILE, PROFILE_END, COUNT, TIME_END
  }

  fun type(): EventType
  fun args(): List<RemoteObjectValue>
  val stackTrace: StackTraceValue?

  companion object {
    val TYPE = org.jetbrains.jsonProtocol.EventType<ConsoleAPICalledEventData, ProtocolResponseReader>("Runtime.consoleAPICalled")
  }
}

interface ExecutionContextDestroyedEventData {
  val executionContextId: Int

  companion object {
    val TYPE = EventType<ExecutionContextDestroyedEventData, ProtocolResponseReader>("Runtime.executionContextDestroyed")
  }
}

/** A value handed to a function call: an object by id, a primitive, or undefined when all are null. */
data class CallArgument(val value: Any? = null, val unserializableValue: String? = null, val objectId: String? = null)

class Enable : WipRequest<Unit>("Runtime.enable")

class RunIfWaitingForDebugger : WipRequest<Unit>("Runtime.runIfWaitingForDebugger")

class Evaluate(expression: String, objectGroup: String? = null, includeCommandLineAPI: Boolean? = null, silent: Boolean? = null,
               contextId: Int? = null, returnByValue: Boolean? = null) : WipRequest<EvaluateResult>("Runtime.evaluate", EvaluateResult::class.java) {
  init {
    writeString("expression", expression)
    writeString("objectGroup", objectGroup)
    // Each optional is written only when non-null, so Evaluate("1"), as
    // ExtBackedChromeConnectionTest sends it, writes none of these four fields.
    includeCommandLineAPI?.let { writeBoolean("includeCommandLineAPI", it) }
    silent?.let { writeBoolean("silent", it) }
    contextId?.let { writeInt("contextId", it) }
    returnByValue?.let { writeBoolean("returnByValue", it) }
  }
}

class CallFunctionOn(functionDeclaration: String, objectId: String, arguments: List<CallArgument>) : WipRequest<Unit>("Runtime.callFunctionOn") {
  init {
    writeString("functionDeclaration", functionDeclaration)
    writeString("objectId", objectId)
    // The list of CallArgument goes through writeValue as it is.
    writeValue("arguments", arguments)
  }
}

class GetProperties(objectId: String, ownProperties: Boolean) : WipRequest<GetPropertiesResult>("Runtime.getProperties", GetPropertiesResult::class.java) {
  init {
    writeString("objectId", objectId)
    writeBoolean("ownProperties", ownProperties)
    // generatePreview is fixed to true, so each listed value can come with a preview.
    writeBoolean("generatePreview", true)
  }
}

interface ExecutionContextsClearedEventData {
  companion object {
    val TYPE = EventType<ExecutionContextsClearedEventData, ProtocolResponseReader>("Runtime.executionContextsCleared")
  }
}
