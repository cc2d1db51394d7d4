/*
 * Evaluates expressions through a request built by the subclass. It turns the reply into an
 * EvaluateResult: the created value and whether the evaluation threw. Evaluations that need extra
 * named values bound are handed to the VM's evaluateHack.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateContextBase
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

/** Evaluates through a request of type [T] (on a frame or globally); extra named values go through [EvaluateHack]. */
abstract class WipEvaluateContextBase<T>(valueManager: WipValueManager) : EvaluateContextBase<WipValueManager>(valueManager) {
  abstract fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): WipRequest<T>

  abstract fun getRemoteObjectValue(data: T): RemoteObjectValue

  abstract fun getWasThrown(data: T): Boolean

  override fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean): Promise<EvaluateResult> {
    // Even one extra value sends the whole evaluation to evaluateHack; a null or empty map uses
    // the plain request.
    if (!additionalContext.isNullOrEmpty()) {
      return valueManager.vm.evaluateHack.evaluate(expression, additionalContext, valueManager, this)
    }
    // The plain path always asks not to await a promise result.
    return valueManager.commandProcessor.send(createRequest(expression, valueManager, false)).then { processResponse(it, valueManager) }
  }

  fun processResponse(response: T, valueManager: WipValueManager) = EvaluateResult(valueManager.createValue(getRemoteObjectValue(response)), getWasThrown(response))
}
