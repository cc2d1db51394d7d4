/*
 * Registers every ref of the last successful response in the value manager and returns, as an
 * object, the one whose handle matches the scope body's object ref, or null.
 */
package org.jetbrains.v8.value

import com.intellij.util.Function
import org.jetbrains.v8.protocol.ObjectValueHandle
import org.jetbrains.v8.protocol.ScopeBody

internal class ScopeFieldsResultFunction(private val childrenManager: V8ScopeChildrenManager) : Function<ScopeBody, ObjectValueHandle?> {
  override fun `fun`(scopeBody: ScopeBody): ObjectValueHandle? {
    var scopeObject: ObjectValueHandle? = null
    // Reads the last response, so this must run while that response is current.
    for (handle in childrenManager.valueManager.vm.commandProcessor.lastSuccessResponse().base.refs()!!) {
      val value = childrenManager.valueManager.addHandleFromRefs(handle)
      if (handle.handle() == scopeBody.`object`().ref) {
        assert(value != null)
        scopeObject = (value as V8Object).valueHandle.asObject()
      }
    }
    return scopeObject
  }
}
