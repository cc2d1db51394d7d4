/*
 * Represents one stack frame of a paused V8 vm for the generic debugger interfaces. It is built
 * either from a backtrace FrameInfo, which may carry a receiver reference, or from a
 * FrameDescriptor, which can only flag that a receiver exists. In both cases the receiver is
 * fetched later through an async loader. Scopes are wrapped lazily in V8Scope objects that share
 * the suspend context's value manager, and as a ScopeHost the frame names itself in scope requests
 * by its index.
 */
package org.jetbrains.v8

import com.google.gson.stream.JsonWriter
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Variable
import org.jetbrains.v8.protocol.FrameDescriptor
import org.jetbrains.v8.protocol.FrameInfo
import org.jetbrains.v8.protocol.ScopeDescriptor
import org.jetbrains.v8.protocol.ScopeHost
import org.jetbrains.v8.protocol.SomeRef
import org.jetbrains.v8.value.V8Scope

class V8CallFrame private constructor(override val functionName: String?,
                                      val frameIndex: Int,
                                      scopeDescriptors: List<ScopeDescriptor>,
                                      receiver: SomeRef?,
                                      context: V8SuspendContext,
                                      val script: Script?,
                                      override val line: Int,
                                      override val column: Int,
                                      frameDescriptor: FrameDescriptor?) : CallFrame, ScopeHost {
  /**
   * Created eagerly with the frame, so evaluation uses the same suspend context and value manager
   * as the scopes.
   */
  override val evaluateContext: EvaluateContext = V8CallFrameEvaluateContext(this, context, context.valueManager)
  override val variableScopes: List<Scope> by lazy {
    // Built on first access; each V8Scope gets this frame as its host, so its requests carry this
    // frame's index.
    Array<Scope>(scopeDescriptors.size) { V8Scope(this@V8CallFrame, scopeDescriptors[it], context.valueManager) }.asList()
  }

  // scope type 0 is the global scope
  override val hasOnlyGlobalScope = scopeDescriptors.size == 1 && scopeDescriptors.first().type == 0

  /**
   * An explicit receiver reference wins. Without one, the descriptor's hasReceiver flag decides
   * whether the receiver is fetched from the frame. The FrameInfo constructor always passes a null
   * descriptor, so a FrameInfo frame without a receiver gets no loader.
   */
  private val thisObject: AsyncValueLoader<Variable>? = if (receiver == null) {
    if (frameDescriptor == null || !frameDescriptor.hasReceiver) null else FrameReceiverLoader(this, context.valueManager)
  }
  else {
    ReceiverHandleLoader(context.valueManager, receiver)
  }

  override var asyncFunctionName: String? = null
    private set
  override var isFromAsyncStack = false
    private set

  /**
   * With no loader this resolves to null instead of failing.
   */
  override val receiverVariable: Promise<Variable?> get() = thisObject?.get() ?: resolvedPromise(null)

  /**
   * Built from script URL and function name, for example "app.js#foo"; a frame without a script
   * gives "#foo". Frames of the same function at different lines produce the same object.
   */
  override val equalityObject: Any get() = "${script?.url ?: ""}#$functionName"

  constructor(frameInfo: FrameInfo, context: V8SuspendContext, script: Script?, line: Int, column: Int) : this(getFunctionName(frameInfo.func()),
                                                                                                                frameInfo.index(),
                                                                                                                frameInfo.scopes(),
                                                                                                                frameInfo.receiver(),
                                                                                                                context, script, line, column, null)

  constructor(frameDescriptor: FrameDescriptor, context: V8SuspendContext, script: Script?) : this(frameDescriptor.functionName, frameDescriptor.index,
                                                                                                   frameDescriptor.scopes(), null, context, script, frameDescriptor.line, frameDescriptor.column, frameDescriptor)

  /**
   * writeScope and writeScopeRequest write the same index under different field names, frameNumber
   * and frameIndex.
   */
  override fun writeScope(writer: JsonWriter) {
    writer.name("frameNumber").value(frameIndex)
  }

  override fun writeScopeRequest(writer: JsonWriter) {
    writer.name("frameIndex").value(frameIndex)
  }
}
