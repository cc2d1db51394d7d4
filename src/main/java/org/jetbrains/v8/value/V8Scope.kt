/*
 * Builds debugger scopes from V8 scope descriptors and loads their variables. The factory maps the
 * numeric scope type to a ScopeType through a fixed table. The children manager sends a scope
 * request in the channel thread, picks the scope object out of the response refs, then loads its
 * properties.
 */
package org.jetbrains.v8.value

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.DeclarativeScope
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.v8.protocol.ScopeDescriptor
import org.jetbrains.v8.protocol.ScopeHost
import org.jetbrains.v8.protocol.ScopeRequest

private val CODE_TO_TYPE = arrayOf(ScopeType.GLOBAL, ScopeType.LOCAL, ScopeType.WITH, ScopeType.CLOSURE, ScopeType.CATCH, ScopeType.BLOCK, ScopeType.SCRIPT)

fun V8Scope(host: ScopeHost, scopeRef: ScopeDescriptor, valueManager: V8ValueManager): V8Scope {
  // Codes index CODE_TO_TYPE, so 3 gives CLOSURE while 7 or -1 fall outside and give UNKNOWN.
  return V8Scope(host,
    CODE_TO_TYPE.getOrElse(scopeRef.type) { ScopeType.UNKNOWN },
    scopeRef.index,
    valueManager)
}

class V8Scope(host: ScopeHost, type: ScopeType, index: Int, valueManager: V8ValueManager) : DeclarativeScope<V8ValueManager>(type, null) {
  override val childrenManager = V8ScopeChildrenManager(host, index, valueManager)
}

/** Asks for the scope object, then looks its properties up. */
class V8ScopeChildrenManager(private val host: ScopeHost, private val index: Int, valueManager: V8ValueManager) : VariablesHost<V8ValueManager>(valueManager) {
  override fun load(): Promise<List<Variable>> {
    if (valueManager.isObsolete) {
      return Promises.cancelledPromise()
    }
    // Sent in the channel thread so ScopeFieldsResultFunction reads the refs of this very
    // response.
    return valueManager.inChannelThread { valueManager.vm.commandProcessor.send(ScopeRequest(index, host)).then(ScopeFieldsResultFunction(this)) }.thenAsync {
      updateCacheStamp()
      // A scope with no matching object yields an empty list rather than an error.
      if (it == null) Promises.resolvedPromise(emptyList()) else valueManager.loadProperties(it, emptyMap(), null)
    }
  }
}
