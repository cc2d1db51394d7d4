/*
 * Turns a runtime get-properties reply into the debugger's variable list. Ordinary properties come
 * from the manager's value manager and internal ones from its object, and the cache stamp is
 * refreshed before returning.
 */
package org.jetbrains.wip

import com.intellij.util.Function
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.debugger.Variable
import org.jetbrains.wip.protocol.runtime.GetPropertiesResult

internal class ObjectChildrenLoadFunction(private val manager: WipObjectChildrenManager) : Function<GetPropertiesResult, List<Variable>> {
  override fun `fun`(response: GetPropertiesResult): List<Variable> {
    var properties: List<Variable> = response.result().map {
      manager.valueManager.createProperty(it, manager.wipObject)
    }
    // A null internal-property list adds nothing, and entries that yield no value are dropped.
    response.internalProperties?.mapNotNull {
      manager.wipObject.createInternalPropertyValue(it)
    }?.let { properties = ContainerUtil.concat(properties, it) }

    manager.updateCacheStamp()
    return properties
  }
}
