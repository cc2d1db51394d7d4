package org.jetbrains.v8

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.EvaluateContextBase
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.v8.protocol.Evaluate
import org.jetbrains.v8.protocol.FrameRequest
import org.jetbrains.v8.protocol.SomeRef
import org.jetbrains.v8.value.V8ValueManager

/** A value that V8 knows by a handle, so that an expression can name it. */
interface V8EvaluateContextValue {
  val ref: Int
}

/** Evaluates on the frame [frameIndex], or globally for -1; a throw rejects the promise with its message. */
abstract class V8EvaluateContext(valueManager: V8ValueManager) : EvaluateContextBase<V8ValueManager>(valueManager) {
  abstract val frameIndex: Int

  override fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean): Promise<EvaluateResult> {
    // Only values that V8 knows by a handle can be named; all others are dropped. E.g. "buffer"
    // with a value of ref 12 sends buffer to 12.
    val handles = additionalContext.orEmpty().mapNotNull { (name, value) -> (value as? V8EvaluateContextValue)?.let { name to it.ref } }.toMap()
    // The handle V8 returns becomes a value of this context's value manager.
    return valueManager.vm.commandProcessor.send(Evaluate(expression, frameIndex, handles, enableBreak)).then { EvaluateResult(valueManager.createValue(it)) }
  }
}

class V8CallFrameEvaluateContext(private val frame: V8CallFrame, context: V8SuspendContext, valueManager: V8ValueManager) : V8EvaluateContext(valueManager) {
  /**
   * Always follows the frame's current index.
   */
  override val frameIndex get() = frame.frameIndex
}

/** `this` of a frame that our debugger support described: the object that the pause event described under its handle. */
class FrameReceiverLoader(private val frame: V8CallFrame, private val valueManager: V8ValueManager) : AsyncValueLoader<Variable>() {
  override fun load(promise: AsyncPromise<Variable>): Promise<Variable> = valueManager.vm.commandProcessor.send(FrameRequest(frame.frameIndex)).thenAsync {
    // A frame with no receiver throws here and fails the load.
    val receiver = it.receiver()!!
    // The pause event may already have described the receiver; only if it did not is the handle
    // looked up.
    valueManager.getValue(receiver.ref)?.let { resolvedPromise(VariableImpl("this", it, null)) } ?: ReceiverHandleLoader(valueManager, receiver).get()
  }
}

/** `this` of a frame by its handle. */
class ReceiverHandleLoader(private val valueManager: V8ValueManager, private val receiver: SomeRef) : AsyncValueLoader<Variable>() {
  /**
   * Asks V8 for this one handle and wraps its value as "this".
   */
  override fun load(promise: AsyncPromise<Variable>): Promise<Variable> =
    valueManager.lookup(listOf(receiver.ref)).then { VariableImpl("this", it.getValue(receiver.ref), null) }
}
