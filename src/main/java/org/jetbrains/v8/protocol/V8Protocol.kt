/*
 * Models V8's JSON debugger protocol. The interfaces describe incoming messages and their bodies,
 * and readJson fills them. The request classes write their arguments in their init blocks, inside
 * the envelope that V8Request sets up. ProtocolResponseReader chooses how to read a response body
 * from its command name and passes unknown names on to readJbResult. Each request's result type
 * must therefore match the reader's branch for its command.
 */
package org.jetbrains.v8.protocol

import com.google.gson.JsonParser
import com.google.gson.stream.JsonWriter
import it.unimi.dsi.fastutil.ints.IntSet
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.Script
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.jsonProtocol.readJson
import org.jetbrains.jsonProtocol.writeInt

/** A response or an event; a response is read as its own CommandResponse. */
interface IncomingMessage : CommandResponse {
  fun request_seq(): Int
  fun event(): String?
  fun message(): String?
  fun body(): JsonReaderEx?
  fun refs(): List<SomeHandle>?
  override val base: IncomingMessage get() = this
}

interface CommandResponse {
  fun success(): Boolean
  /**
   * For an IncomingMessage this is the message itself.
   */
  val base: IncomingMessage
}

/** A value, script or context handle of the V8 protocol, as a body or in the refs of a message. */
interface SomeHandle : ObjectValueHandle, ScriptHandle, SomeRef {
  /**
   * A SomeHandle already is both types, so these only narrow its static type.
   */
  fun asScriptHandle(): ScriptHandle = this
  fun asSomeRef(): SomeRef = this
}

interface SomeRef {
  val ref: Int
}

interface ValueHandle {
  fun handle(): Int
  fun type(): String?
  fun className(): String?
  fun text(): String?
  fun value(): Any?
  fun scriptId(): Int
  fun line(): Int
  fun column(): Int
  fun scopes(): List<ScopeDescriptor>?
  fun asObject() = this as ObjectValueHandle
}

interface ObjectValueHandle : ValueHandle {
  fun getConstructorFunction(): FunctionRef?
  fun properties(): List<PropertyRef>?
}

/** A property; some have no name. */
interface PropertyRef {
  val name: String?
  val ref: Int
}

interface FunctionRef {
  val name: String?
  fun inferredName(): String?
  fun scriptId(): Int
}

interface ScriptHandle {
  fun type(): String?
  val id: Int
  val source: String?
  val scriptType: Int
  val name: String?
  val lineOffset: Int
  val columnOffset: Int
  val lineCount: Int
  val evalFromLocation: Location?
  val evalFromScript: SomeHandle?

  interface Location {
    val line: Int
    val column: Int
  }
}

/** A script given as a reference only is taken from the refs. */
fun ScriptHandle.validScript(refs: List<SomeHandle>): ScriptHandle? =
  if (type() == "script") this else refs.firstOrNull { it.type() == "script" && it.handle() == (this as SomeRef).ref }

/**
 * Maps V8's script type numbers: 2 gives NORMAL, 5 gives null.
 */
fun Int.getScriptType(): Script.Type? = when (this) {
  0 -> Script.Type.NATIVE
  1 -> Script.Type.EXTENSION
  2 -> Script.Type.NORMAL
  else -> null
}

interface BreakEventData {
  /**
   * V8 ids of the breakpoints hit, matched against V8Breakpoint.vmId.
   */
  val breakpoints: List<Int>?
  fun exception(): SomeHandle?
}

interface AfterCompileEventData {
  fun script(): SomeHandle?
}

interface ScriptCollectedEventData {
  fun script(): CollectedScript

  interface CollectedScript {
    fun id(): Int
  }
}

interface BacktraceResult {
  fun frames(): List<FrameInfo>?
}

interface FrameInfo {
  fun index(): Int
  fun line(): Int
  fun column(): Int
  fun func(): FunctionRef
  fun script(): FrameScript?
  fun receiver(): SomeRef?
  fun scopes(): List<ScopeDescriptor>

  interface FrameScript {
    val scriptId: Int
  }
}

interface ScopeDescriptor {
  val type: Int
  val index: Int
}

/** What a scope belongs to: a call frame or a function. */
interface ScopeHost {
  fun writeScope(writer: JsonWriter)
  fun writeScopeRequest(writer: JsonWriter)
}

interface ScopeBody {
  fun `object`(): SomeRef
}

interface SetBreakpointResult {
  fun breakpoint(): Int
  /**
   * Where the VM placed the breakpoint; null adds nothing to actualLocations.
   */
  fun actual_locations(): List<ActualLocation>?

  interface ActualLocation {
    val line: Int
    val column: Int
    val script_id: Int
  }
}

interface ChangeLiveResult {
  fun result(): LiveEditResult?
  val resultDescription: LiveEditResult? get() = result()
  fun stepin_recommended(): Boolean
}

/**
 * LiveChangeResult reads it: absent or not updated is UNCHANGED, updated with stack_modified is
 * STACK_MODIFIED, otherwise UPDATED.
 */
interface LiveEditResult {
  val change_tree: ChangeTree?
  val updated: Boolean
  val stack_modified: Boolean

  interface ChangeTree {
    val status: String?
  }
}

open class V8Request<T>(command: String) : Request<T>(command) {
  /**
   * Keys of the V8 request envelope are seq, command and arguments, and an empty arguments object
   * is left out.
   */
  override val idKeyName get() = "seq"
  override val methodKeyName get() = "command"
  override val argumentsKeyName get() = "arguments"
  override val omitEmptyArguments get() = true

  override fun writeExtra(writer: JsonWriter) {
    // Every request also carries "type": "request".
    writer.name("type").value("request")
  }
}

/** Normal scripts (types 4), those of [ids] or [idsList] if given. */
class ScriptsMessage(includeSource: Boolean = false, sourceLength: Int = -1, ids: Int = -1, idsList: IntSet? = null) : V8Request<List<ScriptHandle>>("scripts") {
  init {
    writeInt("types", 4)
    writeBoolean("includeSource", includeSource)
    // sourceLength is written only when given; -1 leaves it out.
    if (sourceLength != -1) writeInt("sourceLength", sourceLength)
    (idsList?.toIntArray() ?: if (ids == -1) null else intArrayOf(ids))?.let { writeValue("ids", it) }
  }
}

class ChangeLiveMessage(scriptId: Int, newSource: CharSequence, previewOnly: Boolean) : V8Request<ChangeLiveResult>("changelive") {
  init {
    writeInt("script_id", scriptId)
    writeString("new_source", newSource)
    writeBoolean("preview_only", previewOnly)
  }
}

/**
 * Sends no arguments.
 */
class Disconnect : V8Request<Unit>("disconnect")

class Backtrace : V8Request<BacktraceResult>("backtrace") {
  init {
    writeBoolean("inlineRefs", true)
  }
}

/**
 * number is the frame index, as FrameReceiverLoader passes frame.frameIndex.
 */
class FrameRequest(number: Int) : V8Request<FrameInfo>("frame") {
  init {
    writeInt("number", number)
  }
}

class ScopeRequest(number: Int, host: ScopeHost) : V8Request<ScopeBody>("scope") {
  init {
    writeInt("number", number)
    // The host writes its own fields into the same arguments.
    host.writeScope(writer)
  }
}

/**
 * The answer maps handle numbers to their handles and is read in readResult's lookup branch.
 */
class Lookup(handles: List<Int>) : V8Request<Map<Int, SomeHandle>>("lookup") {
  init {
    writeValue("handles", handles)
    // maxStringLength -1 asks for strings without truncation.
    writeInt("maxStringLength", -1)
  }
}

class Evaluate(expression: String, frame: Int, additionalContext: Map<String, Int>, enableBreak: Boolean) : V8Request<SomeHandle>("evaluate") {
  init {
    writeString("expression", expression)
    // Frame -1 sends global: true instead of a frame number, while frame 2 sends frame: 2.
    if (frame == -1) writeBoolean("global", true) else writeInt("frame", frame)
    // The flag is inverted because V8 takes disable_break.
    writeBoolean("disable_break", !enableBreak)
    writeInt("maxStringLength", -1)
    // Each named handle becomes a name and handle pair, so {x to 5} gives [{name: x, handle: 5}],
    // and an empty map sends nothing.
    if (additionalContext.isNotEmpty()) writeValue("additional_context", additionalContext.map { mapOf("name" to it.key, "handle" to it.value) })
  }
}

class SetBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?) : V8Request<SetBreakpointResult>("setbreakpoint") {
  init {
    // ScriptName sends type script with the name, ScriptId sends scriptId with the id as an Int,
    // and RegExp sends scriptRegExp with the pattern.
    when (target) {
      is BreakpointTarget.ScriptName -> { writeString("type", "script"); writeString("target", target.name) }
      is BreakpointTarget.ScriptId -> { writeString("type", "scriptId"); writeInt("target", target.id.toInt()) }
      is BreakpointTarget.RegExp -> { writeString("type", "scriptRegExp"); writeString("target", target.regExp) }
    }
    writeInt("line", line)
    // A column of 0 or less is left out.
    if (column > 0) writeInt("column", column)
    writeString("condition", condition)
  }
}

class ClearBreakpoint(breakpoint: Int) : V8Request<Unit>("clearbreakpoint") {
  init {
    writeInt("breakpoint", breakpoint)
  }
}

/** [type] is "all" or "uncaught". */
class SetExceptionBreak(type: String, enabled: Boolean) : V8Request<Unit>("setexceptionbreak") {
  init {
    writeString("type", type)
    writeBoolean("enabled", enabled)
  }
}

class ProtocolResponseReader {
  /**
   * Reads a response or an event as a whole.
   */
  fun readIncomingMessage(reader: JsonReaderEx): IncomingMessage = readJson(IncomingMessage::class.java, reader)

  fun readScriptCollected(reader: JsonReaderEx): ScriptCollectedEventData = readJson(ScriptCollectedEventData::class.java, reader)

  /** The body of a response to [command]; null for the commands that answer nothing of use. */
  fun readResult(command: String, reader: JsonReaderEx): Any? = when (command) {
    "scripts" -> JsonParser.parseReader(reader).asJsonArray.map { readJson(SomeHandle::class.java, it) }
    "lookup" -> JsonParser.parseReader(reader).asJsonObject.entrySet().associate { it.key.toInt() to readJson(SomeHandle::class.java, it.value) }
    "evaluate" -> readJson(SomeHandle::class.java, reader)
    "backtrace" -> readJson(BacktraceResult::class.java, reader)
    "frame" -> readJson(FrameInfo::class.java, reader)
    "scope" -> readJson(ScopeBody::class.java, reader)
    "setbreakpoint" -> readJson(SetBreakpointResult::class.java, reader)
    "changelive" -> readJson(ChangeLiveResult::class.java, reader)
    else -> readJbResult(command, reader)
  }
}

/**
 * One shared reader, which holds no state.
 */
val PROTOCOL_READER = ProtocolResponseReader()
