package org.jetbrains.v8.protocol

import it.unimi.dsi.fastutil.ints.IntArrayList
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.jsonProtocol.readJson
import org.jetbrains.jsonProtocol.writeInt

// The extension protocol of our debugger support script: V8 lower-cases command names, so they are lower case here.

interface ScriptDescriptor {
  /**
   * Scripts of the support script's events and of jbgetscripts are read with these members.
   */
  val id: Int
  val type: Int
  fun path(): String?
  val startLine: Int
  val startColumn: Int
  val endLine: Int
  val sourceMapUrl: String?
}

interface FrameDescriptor {
  val functionName: String?
  val index: Int
  val scriptId: Int
  val line: Int
  val column: Int
  val hasReceiver: Boolean
  fun scopes(): List<ScopeDescriptor>
}

/** An object known by [id]; a function also tells its script and place. */
interface ObjectDescriptor {
  val id: Int
  val type: String?
  val className: String?
  val description: String?
  val properties: List<PropertyDescriptor>?
  val scriptId: Int
  val line: Int
  val column: Int
}

/** [objectId] names an object value, otherwise [type] and [value] give a primitive; -1 is none. */
interface PropertyDescriptor {
  val name: String?
  val getter: Int
  val setter: Int
  val objectId: Int
  val type: String?
  val value: String?
}

interface ScriptParsedEventData {
  fun script(): ScriptDescriptor?

  companion object {
    val TYPE = EventType<ScriptParsedEventData, ProtocolResponseReader>("jbScriptParsed")
  }
}

/**
 * The support script's pause event: the top frame and the objects it refers to come with it.
 */
interface PausedEventData {
  val breakpoints: List<Int>?
  fun frame(): FrameDescriptor?
  val objects: List<ObjectDescriptor>?
  fun frameCount(): Int

  companion object {
    /**
     * processBreakWithFrameInfo takes the frame and objects of this event.
     */
    val TYPE = EventType<PausedEventData, ProtocolResponseReader>("jbPaused")
  }
}

interface GetScriptsResult {
  fun scripts(): List<ScriptDescriptor>
}

/** Properties with the objects that they refer to. */
interface GetPropertiesResult {
  fun properties(): List<PropertyDescriptor>
  val objects: List<ObjectDescriptor>?
}

/** Either [ranges], start and end (exclusive) pairs of [groupSize] elements, or the elements themselves. */
interface GetIndexedPropertiesResult : GetPropertiesResult {
  /**
   * E.g. ranges [0, 100, 100, 150] give two groups: elements 0 to 99 and 100 to 149.
   */
  val ranges: IntArray?
  val groupSize: Int
}

class GetScripts(vararg ids: Int) : V8Request<GetScriptsResult>("jbgetscripts") {
  init {
    // Sent as an array, in the order given.
    writeValue("ids", ids)
  }
}

class GetObjects(ids: IntArrayList) : V8Request<List<ObjectDescriptor>>("jbgetobjects") {
  init {
    // Sent as a plain int array.
    writeValue("ids", ids.toIntArray())
  }
}

class GetProperties(id: Int) : V8Request<GetPropertiesResult>("jbgetproperties") {
  init {
    writeInt("id", id)
  }
}

/** [componentType] is a ValueType ordinal, -1 for any. */
class GetIndexedProperties(id: Int, bucketThreshold: Int, from: Int, to: Int, componentType: Int) : V8Request<GetIndexedPropertiesResult>("jbgetindexedproperties") {
  init {
    writeInt("id", id)
    writeInt("bucketThreshold", bucketThreshold)
    writeInt("from", from)
    writeInt("to", to)
    writeInt("componentType", componentType)
  }
}

/**
 * Results of the extension commands. An unknown command gives null; jbgetobjects answers a JSON
 * array that is read element by element.
 */
internal fun readJbResult(command: String, reader: JsonReaderEx): Any? = when (command) {
  "jbgetscripts" -> readJson(GetScriptsResult::class.java, reader)
  "jbgetobjects" -> com.google.gson.JsonParser.parseReader(reader).asJsonArray.map { readJson(ObjectDescriptor::class.java, it) }
  "jbgetproperties" -> readJson(GetPropertiesResult::class.java, reader)
  "jbgetindexedproperties" -> readJson(GetIndexedPropertiesResult::class.java, reader)
  else -> null
}
