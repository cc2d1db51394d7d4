/*
 * Builds V8 requests for suspending and resuming a VM, plus helpers that turn frame info into call
 * frames. Resuming first dismisses the current suspend context and then sends a continue request
 * carrying the mapped step action.
 */
package org.jetbrains.v8

import com.intellij.openapi.util.registry.Registry
import java.util.EnumMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.PromiseManager
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContextManagerBase
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.rpc.LOG
import org.jetbrains.v8.protocol.FrameInfo
import org.jetbrains.v8.protocol.V8Request

val CALL_FRAMES_LOADER: PromiseManager<V8SuspendContext, Array<CallFrame>> = V8SuspendContextCallFramePromiseManager()

/**
 * A step action absent from this map produces a plain continue with neither stepaction nor
 * stepcount.
 */
val stepActionToV8 = EnumMap(mapOf(StepAction.IN to "in", StepAction.OVER to "next", StepAction.OUT to "out"))

fun ContinueMessage(stepAction: StepAction, stepCount: Int = 1): V8Request<Unit> {
  // When the registry flag is on, the caller's stack is logged through a Throwable named after the
  // action.
  if (Registry.`is`("js.debugger.trace.resume", false)) {
    LOG.info(Throwable(stepAction.name))
  }

  val request = V8Request<Unit>("continue")
  val v8StepAction = stepActionToV8.get(stepAction)
  if (v8StepAction != null) {
    request.writeString("stepaction", v8StepAction)
    // A count of 1 is left out: stepCount 3 writes stepcount 3, while 1 writes nothing.
    if (stepCount > 1) {
      request.writeInt("stepcount", stepCount)
    }
  }
  return request
}

fun createFrame(frameObject: FrameInfo, context: V8SuspendContext, script: Script?): V8CallFrame {
  return V8CallFrame(frameObject, context, script, frameObject.line(), frameObject.column())
}

/**
 * Uses the frame's script id, falling back to the function's when the script is absent or its id
 * is -1.
 */
fun getScriptId(frameInfo: FrameInfo) = if (frameInfo.script() == null || frameInfo.script()!!.scriptId == -1) frameInfo.func().scriptId() else frameInfo.script()!!.scriptId

class V8SuspendContextManager(private val vm: V8Vm) : SuspendContextManagerBase<V8SuspendContext, V8CallFrame>() {
  override fun suspend(): Promise<*> = vm.commandProcessor.send(V8Request<Unit>("suspend"))

  override fun continueVm(stepAction: StepAction, stepCount: Int): Promise<*> {
    dismissContext()
    return vm.commandProcessor.send(ContinueMessage(stepAction, stepCount))
  }
}
