package org.jetbrains.v8.value

import org.jetbrains.debugger.ScopeType
import org.jetbrains.v8.protocol.ScopeDescriptor
import org.jetbrains.v8.protocol.ScopeHost

/**
 * The index is the protocol scope type code, so code 3 is CLOSURE, and any code outside 0..6 maps
 * to UNKNOWN.
 */
private val CODE_TO_TYPE = arrayOf(ScopeType.GLOBAL, ScopeType.LOCAL, ScopeType.WITH, ScopeType.CLOSURE, ScopeType.CATCH, ScopeType.BLOCK, ScopeType.SCRIPT)

fun V8Scope(host: ScopeHost, scopeRef: ScopeDescriptor, valueManager: V8ValueManager): V8Scope {
  return V8Scope(host,
    CODE_TO_TYPE.getOrElse(scopeRef.getType()) { ScopeType.UNKNOWN },
    scopeRef.getIndex(),
    valueManager)
}
