/*
 * Represents one scope of a call frame as a remote object, loading its variables through
 * ScopeChildrenManager and letting them be edited. An edit sends SetVariableValue with the scope
 * index and the call frame id. After it succeeds, the new value is recorded in forcedVariables,
 * which ChildrenLoadFunction reapplies on later loads, and the children caches are cleared.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DeclarativeScope
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.ValueModifierUtil
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.debugger.ScopeValue
import org.jetbrains.wip.protocol.debugger.SetVariableValue
import org.jetbrains.wip.protocol.runtime.CallArgument

class WipDeclarativeScope(scopeData: ScopeValue, private val scopeIndex: Int, type: ScopeType, valueManager: WipValueManager, private val callFrameId: String?) : DeclarativeScope<WipValueManager>(type, scopeData.`object`().className), ValueModifier, SerializableValue {
  val objectId: String
  /**
   * Keyed by variable name, in insertion order; a later edit to the same name replaces the earlier
   * value.
   */
  val forcedVariables: MutableMap<String, Value> = LinkedHashMap()

  init {
    this.objectId = scopeData.`object`().objectId!!
  }

  override val refId: String? get() = objectId

  override val childrenManager: VariablesHost<WipValueManager> = ScopeChildrenManager(this, valueManager, valueManager)

  override fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<Promise<*>> {
    val commandProcessor = childrenManager.valueManager.commandProcessor
    // callFrameId must be non-null here, or this throws before anything is sent.
    return commandProcessor.send(SetVariableValue(scopeIndex, variable.getName(), createCallArgument(newValue), callFrameId!!))
      .then {
        if (variable is VariableImpl) {
          forcedVariables.put(variable.getName(), newValue)
          // Only VariableImpl instances get their value forced and recorded; other variables rely
          // on the cache clear alone.
          variable.forceValue(newValue)
        }

        childrenManager.clearCaches()
      }
  }

  /**
   * The new text is put in parentheses inside a block before being passed to ValueModifierUtil.
   */
  override fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext) = ValueModifierUtil.setValue(variable, "{\n(" + newValue + ")\n}", evaluateContext, this)

  override fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext) = ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "this")

  override fun createCallArgumentParam() = CallArgument(objectId = objectId)
}
