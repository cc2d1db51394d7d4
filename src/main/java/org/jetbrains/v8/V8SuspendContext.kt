/*
 * Turns V8 pause events into suspend contexts. processBreak resumes at once when the only
 * breakpoint hit was cleared, and otherwise goes on to processBreakWithFrameInfo. That function
 * registers the event's handles on a fresh V8SuspendContext, loads the top frame's script and all
 * frames, and only then hands the context to the suspend context manager. bootstrap replays a
 * break that arrived before the debugger set its breakpoints.
 */
package org.jetbrains.v8

import com.intellij.openapi.util.text.StringUtil
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.PromiseManager
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.debugger.ExceptionDataBase
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContextBase
import org.jetbrains.jsonProtocol.readJson
import org.jetbrains.rpc.LOG
import org.jetbrains.v8.protocol.AfterCompileEventData
import org.jetbrains.v8.protocol.Backtrace
import org.jetbrains.v8.protocol.BreakEventData
import org.jetbrains.v8.protocol.FrameDescriptor
import org.jetbrains.v8.protocol.FunctionRef
import org.jetbrains.v8.protocol.IncomingMessage
import org.jetbrains.v8.protocol.ObjectDescriptor
import org.jetbrains.v8.protocol.ScriptHandle
import org.jetbrains.v8.protocol.SomeHandle
import org.jetbrains.v8.protocol.ValueHandle
import org.jetbrains.v8.value.V8ValueManager

/** A pause; its frames come from a backtrace, but for the top one that the pause event of our debugger support gives. */
class V8SuspendContext(override val vm: V8Vm, private val breakpointIds: List<Int>?, val frameCount: Int) : SuspendContextBase<V8CallFrame>() {
  override val valueManager = V8ValueManager(vm)

  /**
   * Volatile because it is written in promise callbacks and read by the frames loader.
   */
  @Volatile override var topFrame: V8CallFrame? = null

  override var exceptionData: ExceptionData? = null

  override val frames: Promise<Array<CallFrame>> get() = CALL_FRAMES_LOADER.get(this)

  /**
   * Ids [3] with breakpoints of vmId 3 and 5 give the first only, and null ids give none.
   */
  override val breakpointsHit: List<Breakpoint>
    get() = if (breakpointIds == null) emptyList() else vm.breakpointManager.getBreakpoints().filter { it.vmId in breakpointIds }
}

class V8SuspendContextCallFramePromiseManager : PromiseManager<V8SuspendContext, Array<CallFrame>>(V8SuspendContext::class.java) {
  override fun load(key: V8SuspendContext): Promise<Array<CallFrame>> {
    val topFrame = key.topFrame
    // processBreak passes a frameCount of -1, so its pauses go through the backtrace.
    if (topFrame != null && key.frameCount == 1) {
      return resolvedPromise(arrayOf(topFrame))
    }

    val scriptManager = key.vm.scriptManager
    return key.vm.commandProcessor.send(Backtrace()).thenAsync { result ->
      val frames = result.frames().orEmpty()
      // Distinct script ids the script manager does not know yet; an id of -1 is skipped.
      val unresolvedScriptIds = IntOpenHashSet(frames.map(::getScriptId).filter { it != -1 && scriptManager.findScript(it) == null })
      (if (unresolvedScriptIds.isEmpty()) resolvedPromise(null) else scriptManager.resolveScripts(unresolvedScriptIds)).then {
        // Index 0 reuses the top frame built from the pause event, and the rest are built from
        // backtrace entries.
        Array<CallFrame>(frames.size) { if (it == 0 && topFrame != null) topFrame else createFrame(frames[it], key, scriptManager.findScript(getScriptId(frames[it]))) }
      }
    }
  }
}

/** An anonymous function has an empty name. */
fun getFunctionName(function: FunctionRef): String? = StringUtil.nullize(function.name) ?: function.inferredName()

fun getScriptToAdd(message: IncomingMessage): ScriptHandle? = message.body()?.let { readJson(AfterCompileEventData::class.java, it).script() }

/** A break or exception event; a pause at one removed breakpoint resumes. */
fun processBreak(message: IncomingMessage, vm: V8Vm) {
  val data = readJson(BreakEventData::class.java, message.body()!!)
  val breakpoints = data.breakpoints
  // Only a pause at exactly one breakpoint resumes: [7] with 7 cleared continues, while [7, 8] is
  // reported.
  if (breakpoints != null && breakpoints.size == 1 && vm.breakpointManager.isBreakpointObsolete(breakpoints.first())) {
    vm.commandProcessor.send(ContinueMessage(StepAction.CONTINUE))
    return
  }
  // The standard event has no frame descriptor or objects, so all frames come from a backtrace.
  processBreakWithFrameInfo(data.exception(), message.refs(), message.event()!!, null, breakpoints, null, vm, -1)
}

/**
 * Reports a pause once its top frame is known. [frame] and [objects] come with the pause event of our debugger support,
 * [exception] and the handles in [refs] with the standard one.
 */
fun processBreakWithFrameInfo(exception: ValueHandle?, refs: List<SomeHandle>?, methodName: String, frame: FrameDescriptor?,
                              breakpoints: List<Int>?, objects: List<ObjectDescriptor>?, vm: V8Vm, frameCount: Int) {
  val context = V8SuspendContext(vm, breakpoints, frameCount)
  val valueManager = context.valueManager
  refs?.forEach { valueManager.addHandleFromRefs(it) }
  objects?.forEach { valueManager.createValue(it) }
  if (exception != null) {
    context.exceptionData = object : ExceptionDataBase(valueManager.createValue(exception)) {}
  }
  val topFrame = if (frame == null) resolvedPromise(null) else vm.scriptManager.getOrLoadScript(frame.scriptId).then { V8CallFrame(frame, context, it) }
  // topFrame is set before frames are requested, so the loader can reuse it or take the one-frame
  // shortcut.
  topFrame.thenAsync { context.topFrame = it; context.frames }
    .onSuccess {
      // Reset to the first loaded frame, or null for an empty array; the context is published only
      // after frames load.
      context.topFrame = it.firstOrNull() as V8CallFrame?
      vm.suspendContextManager.setContext(context)
    }
    .onError { LOG.error("Cannot process $methodName", it) }
}

/** Called once the debugger has set its breakpoints: a break that came before is processed now. */
fun V8Vm.bootstrap() {
  bootstrapped = true
  // getAndSet(null) takes a stored break at most once; bootstrapped is set before it.
  initialBreakEvent.getAndSet(null)?.let { processBreak(it, this) }
}
