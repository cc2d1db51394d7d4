/*
 * Turns a property-list response into Variables for the owning scope. It first refreshes the
 * owner's cache stamp, then replaces each variable's value with any value the scope forced after
 * an earlier successful edit.
 */
package org.jetbrains.wip

import com.intellij.util.Function
import org.jetbrains.debugger.Variable
import org.jetbrains.wip.protocol.runtime.GetPropertiesResult

internal class ChildrenLoadFunction(private val owner: ScopeChildrenManager) : Function<GetPropertiesResult, List<Variable>> {
  override fun `fun`(response: GetPropertiesResult): List<Variable> {
    owner.updateCacheStamp()
    val list = response.result()
    return Array(list.size) {
      val variable = owner.valueManager.createProperty(list[it], owner.scope)
      if (owner.scope.forcedVariables.containsKey(variable.name)) {
        variable.setValue(owner.scope.forcedVariables[variable.getName()])
      }

      variable
    }.asList()
  }
}
