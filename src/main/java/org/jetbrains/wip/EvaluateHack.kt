/*
 * Makes sure a global _jb_debug_helper object exists in the page before each evaluation, then runs
 * an EvaluateSession with a fresh id. The injection promise is cached and shared by every
 * evaluation until pageReloaded clears it, so the next evaluation injects the helper again.
 */
package org.jetbrains.wip

import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.util.Function
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.wip.protocol.runtime.Evaluate
import java.util.concurrent.atomic.AtomicInteger

class EvaluateHack(private val vm: WipVm) {
  private val uniqueIdCounter = AtomicInteger(0)
  
  @Volatile private var objectInjected: NotNullLazyValue<Promise<Any>>? = null
  
  fun evaluate(expression: CharSequence, additionalContext: Map<String, Any>, valueManager: WipValueManager, evaluateCommandHandler: WipEvaluateContextBase<*>): Promise<EvaluateResult> {
    return getObjectInjectedResult().thenAsync(
      Function {
        // Ids start at 1 and give each session its own data slot in the helper.
        EvaluateSession(uniqueIdCounter.incrementAndGet(), expression, valueManager).run(vm.commandProcessor, additionalContext, evaluateCommandHandler)
      }
    )
  }

  private fun getObjectInjectedResult(): Promise<Any> {
    var result = objectInjected
    if (result == null) {
      result = NotNullLazyValue.atomicLazy<Promise<Any>> {
        vm.commandProcessor.send(Evaluate("(function() { _jb_debug_helper = {code: {}};})()"))
      }
      objectInjected = result
    }
    // The injection command is sent on the first access to value, and later calls get the same
    // promise.
    return result.value
  }

  internal fun pageReloaded() {
    objectInjected = null
  }
}
