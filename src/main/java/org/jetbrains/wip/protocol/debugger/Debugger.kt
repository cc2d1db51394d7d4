/*
 * Declares the debugger part of the protocol in three kinds: interfaces that the generic reader
 * fills from event and reply JSON, EventType constants that bind a protocol method name such as
 * Debugger.paused to its interface, and request classes whose init blocks write their parameters
 * in order. A request that passes a result class has its reply's result read as that type, and
 * every other request falls back to Unit. Ids flow between them: a scriptId from
 * ScriptParsedEventData or LocationValue feeds GetScriptSource, SetScriptSource and SetBreakpoint.
 * A callFrameId from a paused CallFrameValue feeds EvaluateOnCallFrame and SetVariableValue.
 */
package org.jetbrains.wip.protocol.debugger

import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.JsonObjectBased
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.EvaluateResult
import org.jetbrains.wip.protocol.runtime.ExceptionDetailsValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * A position in a script, shared by call frames, resolved breakpoints and the replies to
 * breakpoint-setting requests.
 */
interface LocationValue {
  val lineNumber: Int
  val columnNumber: Int
  fun scriptId(): String
}

interface ScopeValue {
  enum class Type { GLOBAL, LOCAL, WITH, CLOSURE, CATCH, BLOCK, SCRIPT, EVAL, MODULE, WASM_EXPRESSION_STACK }

  fun type(): Type
  fun `object`(): RemoteObjectValue
}

/**
 * One frame of a paused stack, as listed in PausedEventData and SetScriptSourceResult; its
 * callFrameId addresses it in later frame-scoped requests.
 */
interface CallFrameValue {
  fun callFrameId(): String
  fun functionName(): String
  fun location(): LocationValue
  fun scopeChain(): List<ScopeValue>
  val functionLocation: LocationValue?
  val returnValue: RemoteObjectValue?
  val getThis: RemoteObjectValue?
}

interface PausedEventData {
  /** The reasons told apart here; any other reads as null. */
  enum class Reason { BREAK_ON_START, DEBUG_COMMAND, EVENT_LISTENER, EXCEPTION, INSTRUMENTATION }

  fun callFrames(): List<CallFrameValue>
  fun reason(): Reason
  val data: JsonObjectBased?
  val hitBreakpoints: List<String>?
  val asyncStackTrace: StackTraceValue?

  companion object {
    // Listeners subscribe through this constant on the command processor's eventMap, the way
    // BrowserTest subscribes to Network.requestWillBeSent.
    val TYPE = EventType<PausedEventData, ProtocolResponseReader>("Debugger.paused")
  }
}

interface ResumedEventData {
  companion object {
    val TYPE = EventType<ResumedEventData, ProtocolResponseReader>("Debugger.resumed")
  }
}

interface ScriptParsedEventData {
  fun scriptId(): String
  fun url(): String
  val executionContextId: Int
  val startLine: Int
  val startColumn: Int
  val endLine: Int
  val length: Int
  val hasSourceURL: Boolean
  val sourceMapURL: String?

  companion object {
    val TYPE = EventType<ScriptParsedEventData, ProtocolResponseReader>("Debugger.scriptParsed")
  }
}

interface BreakpointResolvedEventData {
  fun breakpointId(): String
  fun location(): LocationValue

  companion object {
    val TYPE = EventType<BreakpointResolvedEventData, ProtocolResponseReader>("Debugger.breakpointResolved")
  }
}

/**
 * Evaluation in a frame replies in the same shape as Runtime.evaluate, so EvaluateOnCallFrame
 * hands EvaluateResult to the reader.
 */
typealias EvaluateOnCallFrameResult = EvaluateResult

interface GetScriptSourceResult {
  fun scriptSource(): String
}

interface SetScriptSourceResult {
  val callFrames: List<CallFrameValue>?
  val asyncStackTrace: StackTraceValue?
  val status: String?
  val exceptionDetails: ExceptionDetailsValue?
}

/**
 * Read for both SetBreakpoint and SetBreakpointByUrl; breakpointId is what RemoveBreakpoint later
 * takes.
 */
interface SetBreakpointResult {
  fun breakpointId(): String
  val locations: List<LocationValue>?
  val actualLocation: LocationValue?
}

/**
 * Only protocolName is sent, by SetInstrumentationBreakpoint, so the constant's own name never
 * reaches the wire.
 */
enum class Instrumentation(val protocolName: String) { BEFORE_SCRIPT_WITH_SOURCE_MAP_EXECUTION("beforeScriptWithSourceMapExecution") }

class Enable : WipRequest<Unit>("Debugger.enable")

class Resume : WipRequest<Unit>("Debugger.resume")

class Pause : WipRequest<Unit>("Debugger.pause")

/** Debugger.stepInto, stepOver or stepOut. */
class Step(method: String) : WipRequest<Unit>("Debugger.$method")

class SetAsyncCallStackDepth(maxDepth: Int) : WipRequest<Unit>("Debugger.setAsyncCallStackDepth") {
  init {
    writeInt("maxDepth", maxDepth)
  }
}

class EvaluateOnCallFrame(callFrameId: String, expression: String, objectGroup: String?, generatePreview: Boolean) :
  WipRequest<EvaluateOnCallFrameResult>("Debugger.evaluateOnCallFrame", EvaluateResult::class.java) {
  init {
    writeString("callFrameId", callFrameId)
    writeString("expression", expression)
    writeString("objectGroup", objectGroup)
    writeBoolean("generatePreview", generatePreview)
  }
}

/**
 * CallArgument, a data class, is handed to writeValue whole.
 */
class SetReturnValue(newValue: CallArgument) : WipRequest<Unit>("Debugger.setReturnValue") {
  init {
    writeValue("newValue", newValue)
  }
}

/**
 * scopeNumber indexes the frame's scope chain and callFrameId names the frame, so both come from
 * the same paused CallFrameValue.
 */
class SetVariableValue(scopeNumber: Int, variableName: String, newValue: CallArgument, callFrameId: String) : WipRequest<Unit>("Debugger.setVariableValue") {
  init {
    writeInt("scopeNumber", scopeNumber)
    writeString("variableName", variableName)
    writeValue("newValue", newValue)
    writeString("callFrameId", callFrameId)
  }
}

class GetScriptSource(scriptId: String) : WipRequest<GetScriptSourceResult>("Debugger.getScriptSource", GetScriptSourceResult::class.java) {
  init {
    writeString("scriptId", scriptId)
  }
}

/**
 * scriptSource is passed on as a CharSequence, and dryRun is written whether it is true or false.
 */
class SetScriptSource(scriptId: String, scriptSource: CharSequence, dryRun: Boolean) :
  WipRequest<SetScriptSourceResult>("Debugger.setScriptSource", SetScriptSourceResult::class.java) {
  init {
    writeString("scriptId", scriptId)
    writeString("scriptSource", scriptSource)
    writeBoolean("dryRun", dryRun)
  }
}

class RemoveBreakpoint(breakpointId: String) : WipRequest<Unit>("Debugger.removeBreakpoint") {
  init {
    writeString("breakpointId", breakpointId)
  }
}

class SetBreakpointsActive(active: Boolean) : WipRequest<Unit>("Debugger.setBreakpointsActive") {
  init {
    writeBoolean("active", active)
  }
}

class SetInstrumentationBreakpoint(instrumentation: Instrumentation) : WipRequest<Unit>("Debugger.setInstrumentationBreakpoint") {
  init {
    writeString("instrumentation", instrumentation.protocolName)
  }
}

/** Either [url] or [urlRegex] names the scripts; a negative column means the line's first statement. */
class SetBreakpointByUrl(lineNumber: Int, url: String?, urlRegex: String?, columnNumber: Int, condition: String?) :
  WipRequest<SetBreakpointResult>("Debugger.setBreakpointByUrl", SetBreakpointResult::class.java) {
  init {
    writeInt("lineNumber", lineNumber)
    writeString("url", url)
    writeString("urlRegex", urlRegex)
    // A negative column leaves the field out altogether; for example, columnNumber -1 sends only
    // lineNumber, url, urlRegex and condition.
    if (columnNumber >= 0) writeInt("columnNumber", columnNumber)
    writeString("condition", condition)
  }
}

class SetBreakpoint(scriptId: String, lineNumber: Int, columnNumber: Int, condition: String?) :
  WipRequest<SetBreakpointResult>("Debugger.setBreakpoint", SetBreakpointResult::class.java) {
  init {
    // The location goes as one nested map. takeIf turns a negative column into null, so -1 gives
    // columnNumber null while 0 is kept.
    writeValue("location", mapOf("scriptId" to scriptId, "lineNumber" to lineNumber, "columnNumber" to columnNumber.takeIf { it >= 0 }))
    writeString("condition", condition)
  }
}
