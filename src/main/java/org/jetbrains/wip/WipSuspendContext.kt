/*
 * Builds the debugger's view of one V8 pause from a paused event. It turns the event's call frames
 * and async stack chain into frame objects, decides whether the pause counts as a start-of-run or
 * first-statement stop, and maps breakpoint ids reported by the VM onto the breakpoint manager's
 * breakpoints. Frames are published through an AsyncValueLoader: setFrames stores the sync and
 * async arrays and then sets the combined array on the loader, while reloadFrames marks the loader
 * dirty so that the pending result is only completed by a later setFrames call.
 */
package org.jetbrains.wip

import com.google.gson.JsonParseException
import com.google.gson.stream.JsonToken
import com.intellij.util.SmartList
import com.intellij.util.containers.isNullOrEmpty
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.thenRun
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.debugger.SuspendContextBase
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.debugger.PausedEventData
import org.jetbrains.wip.protocol.runtime.StackTraceValue

class WipSuspendContext(
  override val vm: WipVm,
  data: PausedEventData,
) : SuspendContextBase<WipCallFrame>() {
  override val valueManager: WipValueManager = WipValueManager(vm, "suspendContext")

  /**
   * VM-side breakpoint ids from the event. Null and empty differ: only null makes breakpointsHit
   * fall back to matching the top frame's location, while an empty list yields no breakpoints.
   */
  private val hitBreakpoints: List<String>? = data.hitBreakpoints

  /**
   * Stays null when the event has no call frames, because setFrames assigns it only for a
   * non-empty array.
   */
  @Volatile
  override var topFrame: WipCallFrame? = null
    private set
  @Volatile
  private var _frames: Array<WipCallFrame>? = null
  @Volatile
  private var _asyncFrames: Array<WipAsyncCallFrame>? = null

  private val framesLoader = object : AsyncValueLoader<Array<CallFrame>>() {
    override fun load(promise: AsyncPromise<Array<CallFrame>>): Promise<Array<CallFrame>> {
      // cached frames are dropped; the promise is fulfilled by the next set()
      _frames = null
      _asyncFrames = null
      return promise
    }
  }

  override var exceptionData: ExceptionData? = null

  init {
    val additionalData = data.data
    // Exception data is built only for EXCEPTION pauses that carry a payload; otherwise
    // exceptionData stays null.
    if (data.reason() == PausedEventData.Reason.EXCEPTION && additionalData != null) {
      val reader = WipReaderService.get()
      exceptionData = WipExceptionData(valueManager.createValue(reader.parseRemoteObjectValue(additionalData.deferredReader)))
    }
  }

  val isBreakOnStart: Boolean

  init {
    // only the first pause without hit breakpoints manages to store this marker in the vm
    val isFirstPauseMarker = Any()
    // A pause that reports hit breakpoints never claims the marker, so a later pause without hit
    // breakpoints can still be treated as the first one.
    val isFirstPause = data.hitBreakpoints.isNullOrEmpty() &&
                       vm.putUserDataIfAbsent(IS_FIRST_PAUSE, isFirstPauseMarker) == isFirstPauseMarker
    // There are three cases: an explicit BREAK_ON_START, a DEBUG_COMMAND with no hit breakpoints,
    // or the first breakpoint-free pause when the vm's SKIP_FIRST_PAUSE flag is true.
    isBreakOnStart = data.reason() == PausedEventData.Reason.BREAK_ON_START ||
                     (data.reason() == PausedEventData.Reason.DEBUG_COMMAND && data.hitBreakpoints.isNullOrEmpty()) ||
                     (isFirstPause && vm.getUserData(SKIP_FIRST_PAUSE) == true)
  }

  val isBreakOnFirstStatement: Boolean = isInstrumentationBreakpoint(data) || isMeteorOnStartDebuggerStatement(data)

  /**
   * Property initializers and init blocks run in declaration order, so this call must stay below
   * the framesLoader declaration that setFrames uses.
   */
  init {
    setFrames(data.callFrames(), data.asyncStackTrace)
  }

  override val frames: Promise<Array<CallFrame>> get() = framesLoader.get()

  /**
   * An INSTRUMENTATION pause always qualifies. An EVENT_LISTENER pause qualifies only if its data
   * object's first "eventName" key holds the scriptFirstStatement string. Malformed JSON is
   * swallowed and counts as false.
   */
  private fun isInstrumentationBreakpoint(data: PausedEventData): Boolean {
    if (data.reason() == PausedEventData.Reason.INSTRUMENTATION) {
      return true
    }

    val additionalData = data.data
    if (data.reason() == PausedEventData.Reason.EVENT_LISTENER && additionalData != null) {
      try {
        val reader = additionalData.deferredReader
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
          reader.beginObject()
          while (reader.peek() == JsonToken.NAME) {
            val name = reader.nextName()
            if (name == "eventName") {
              // Scanning stops at the first eventName key; a non-string value gives false.
              return reader.peek() == JsonToken.STRING && reader.nextString() == "instrumentation:scriptFirstStatement"
            }
            else {
              reader.skipValue()
            }
          }
        }
      }
      catch (ignored: JsonParseException) {
      }
    }
    return false
  }

  // detects a pause in Meteor's "exports.pause" function from debug.js
  private fun isMeteorOnStartDebuggerStatement(data: PausedEventData): Boolean {
    // Only runs when the vm is flagged with IS_METEOR set to true.
    if (vm.getUserData(IS_METEOR) != true) {
      return false
    }

    val callFrames = data.callFrames()
    if (!callFrames.isEmpty()) {
      val topFrame = callFrames[0]
      if (topFrame.functionName() == "exports.pause") {
        val script = vm.scriptManager.findScriptById(topFrame.location().scriptId())
        if (script != null) {
          val path = script.url.getPath()
          if (path.endsWith("/debug.js")) {
            Thread.sleep(102)
            return true
          }
        }
      }
    }

    return false
  }

  fun setFrames(frameDataList: List<CallFrameValue>, asyncFrameDataList: StackTraceValue?) {
    val frames = Array(frameDataList.size) { WipCallFrame(valueManager, frameDataList[it]) }
    if (frames.isNotEmpty()) {
      topFrame = frames[0]
    }
    _frames = frames

    // Walks the parent chain and attaches each segment's description only to that segment's first
    // frame. For example, a segment of 2 frames followed by a parent of 1 frame gives [frame with
    // description, frame with null, frame with description].
    val asyncFrames = ArrayList<WipAsyncCallFrame>()
    var currentStackTrace = asyncFrameDataList
    while (currentStackTrace != null) {
      val description = currentStackTrace.description
      for ((i, item) in currentStackTrace.callFrames().withIndex()) {
        asyncFrames.add(WipAsyncCallFrame(item, if (i == 0) description else null))
      }
      currentStackTrace = currentStackTrace.parent
    }
    _asyncFrames = asyncFrames.toTypedArray<WipAsyncCallFrame>()

    // Sync frames come first, then async ones. With 3 sync and 2 async frames, indices 0 to 2 read
    // frames and indices 3 to 4 read asyncFrames[it - 3].
    val result = Array<CallFrame>(frames.size + asyncFrames.size) { if (it < frames.size) frames[it] else asyncFrames[it - frames.size] }
    // Completes the loader's promise, including one left pending by reloadFrames.
    framesLoader.set(result)
  }

  /**
   * True when some reported id matches no known breakpoint's vmIdImmediately. For example,
   * reported ids {"1", "2"} with a single breakpoint whose id is "1" leaves "2" and returns true.
   */
  val hasUnresolvedBreakpointsHit: Boolean
    get() {
      if (hitBreakpoints.isNullOrEmpty()) {
        return false
      }

      val hitVmBreakpoints = HashSet(hitBreakpoints)
      for (breakpoint in valueManager.vm.breakpointManager.getBreakpoints()) {
        hitVmBreakpoints.remove(breakpoint.vmIdImmediately)
      }
      return !hitVmBreakpoints.isEmpty()
    }

  override val breakpointsHit: List<Breakpoint>
    get() {
      val breakpoints = valueManager.vm.breakpointManager.getBreakpoints()
      if (hitBreakpoints != null) {
        val result = SmartList<Breakpoint>()
        for (breakpoint in breakpoints) {
          val vmId = breakpoint.vmIdImmediately
          if (vmId != null && hitBreakpoints.contains(vmId)) {
            result.add(breakpoint)
          }
        }
        return result
      }

      // Without reported ids, a breakpoint counts as hit when one of its actual locations has the
      // top frame's script and line.
      val topFrame = topFrame ?: return emptyList()
      val line = topFrame.line
      val column = topFrame.column
      var result: MutableList<WipBreakpoint>? = null
      for (breakpoint in breakpoints) {
        for (actualLocation in breakpoint.getActualLocations()) {
          val actualColumnNumber = actualLocation.columnNumber
          if (actualLocation.scriptId() == topFrame.scriptId &&
              actualLocation.lineNumber == line &&
              (actualColumnNumber == column || actualColumnNumber <= 0)) {
            if (result == null) {
              result = SmartList()
            }
            result.add(breakpoint)
            // Stops at the first matching location, so each breakpoint is added at most once.
            break
          }
        }
      }
      return if (result == null) emptyList() else result
    }

  fun reloadFrames(): Promise<*> {
    // Marking the loader dirty makes get() call load again, which clears the cached arrays. The
    // value caches are cleared only once new frames arrive.
    framesLoader.markDirty()
    return framesLoader.get().thenRun {
      valueManager.clearCaches()
    }
  }
}
