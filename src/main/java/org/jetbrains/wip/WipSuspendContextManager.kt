/*
 * Carries pausing, resuming and stepping to the VM as protocol commands, and swaps in new frames
 * when the VM reports a changed stack. WipAsyncCallFrame is a frame of an async stack trace, with
 * a place but no evaluation context or scopes. WipExceptionData wraps the thrown value.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.ExceptionDataBase
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContextManagerBase
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.debugger.Pause
import org.jetbrains.wip.protocol.debugger.Resume
import org.jetbrains.wip.protocol.debugger.Step
import org.jetbrains.wip.protocol.runtime.StackTraceValue

class WipSuspendContextManager(private val vm: WipVm) : SuspendContextManagerBase<WipSuspendContext, WipCallFrame>() {
  override fun suspend(): Promise<*> = vm.commandProcessor.send(Pause())

  /**
   * Each step action maps to exactly one command; stepping is named by its string argument.
   */
  override fun continueVm(stepAction: StepAction, stepCount: Int): Promise<*> = vm.commandProcessor.send(when (stepAction) {
    StepAction.CONTINUE -> Resume()
    StepAction.IN -> Step("stepInto")
    StepAction.OVER -> Step("stepOver")
    StepAction.OUT -> Step("stepOut")
  })

  /** Replaces the frames of the current context with those the VM sent after a change of the stack. */
  fun updateStackTrace(callFrames: List<CallFrameValue>, asyncStackTrace: StackTraceValue?) {
    // Without a current context, such as when the VM is running, the update is dropped.
    val context = context ?: return
    // The old frames are reloaded before the new ones are set; the order stays as written.
    context.reloadFrames()
    context.setFrames(callFrames, asyncStackTrace)
  }
}

/** A frame of an async stack trace: a place only, with no scopes to inspect. */
class WipAsyncCallFrame(data: org.jetbrains.wip.protocol.runtime.CallFrameValue, override val asyncFunctionName: String?) : CallFrame {
  val scriptId = data.scriptId()
  override val line = data.lineNumber
  override val column = data.columnNumber
  override val functionName: String? = data.functionName()
  override val isFromAsyncStack = true
  override val evaluateContext: EvaluateContext? = null
  override val variableScopes = emptyList<Scope>()
  override val hasOnlyGlobalScope = false
  /**
   * Resolved at once to null: an async frame has no receiver.
   */
  override val receiverVariable: Promise<Variable?> = Promises.resolvedPromise(null)
  /**
   * Equality uses script id, function name and line but not column, e.g. "12#foo#4"; two frames
   * differing only in column count as equal.
   */
  override val equalityObject: Any = "$scriptId#$functionName#$line"

  override fun toString() = "$scriptId $functionName $line:$column (async)"
}

/**
 * Adds nothing to the base; it only passes the exception value on.
 */
class WipExceptionData(exceptionValue: Value?) : ExceptionDataBase(exceptionValue)
