/*
 * Two function values for the debugger. V8Function reads its location and scopes from a value
 * handle. FunctionReference reads its location from an object descriptor and has no scopes. Both
 * are complete as built, so resolve returns the value itself.
 */
package org.jetbrains.v8.value

import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.protocol.ObjectDescriptor
import org.jetbrains.v8.protocol.ValueHandle

class V8Function(valueHandle: ValueHandle, valueManager: V8ValueManager) : V8Object(ValueType.FUNCTION, valueHandle, valueManager), FunctionValue {
  val scriptId = valueHandle.scriptId()

  override fun resolve(): Promise<FunctionValue> = Promises.resolvedPromise(this)

  override val openParenLine get() = valueHandle.line()

  override val openParenColumn get() = valueHandle.column()

  /**
   * Built once, on first access, with one V8Scope per scope of the handle; null when the handle
   * lists none.
   */
  override val scopes: Array<Scope>? by lazy {
    valueHandle.scopes()?.map<_, Scope> { V8Scope(this, it, childrenManager.valueManager) }?.toTypedArray()
  }

  /**
   * YES only when the handle lists at least one scope; a null or empty list gives NO.
   */
  override fun hasScopes() = if (valueHandle.scopes().isNullOrEmpty()) ThreeState.NO else ThreeState.YES
}

/** A function described by our debugger support. */
class FunctionReference(descriptor: ObjectDescriptor, valueManager: V8ValueManager) : ObjectReference(ValueType.FUNCTION, descriptor, valueManager), FunctionValue {
  val scriptId = descriptor.scriptId

  override fun resolve(): Promise<FunctionValue> = Promises.resolvedPromise(this)

  override val openParenLine = descriptor.line

  override val openParenColumn = descriptor.column

  /**
   * The descriptor carries no scope data, so scopes is null and hasScopes cannot say YES or NO.
   */
  override val scopes: Array<Scope>? get() = null

  override fun hasScopes() = ThreeState.UNSURE
}
