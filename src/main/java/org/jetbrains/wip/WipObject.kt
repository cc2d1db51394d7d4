/*
 * Object values of the protocol and the loading of their children. WipObject wraps a remote object
 * and passes it to calls by its object id. The children managers of objects and scopes send
 * GetProperties and hand the reply to a load function. FunctionDetailsLoadFunction settles whether
 * a function can be resolved, and createScopes turns a frame's scope chain into scopes.
 */
package org.jetbrains.wip

import com.intellij.util.Function
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.ObjectProperty
import org.jetbrains.debugger.ObjectPropertyImpl
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.ObjectValueBase
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.debugger.ScopeValue
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.GetProperties
import org.jetbrains.wip.protocol.runtime.GetPropertiesResult
import org.jetbrains.wip.protocol.runtime.InternalPropertyDescriptor
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

open class WipObject(type: ValueType, val valueData: RemoteObjectValue, valueManager: WipValueManager) : ObjectValueBase<WipValueManager>(type), SerializableValue {
  override val childrenManager: VariablesHost<WipValueManager> = WipObjectChildrenManager(this, valueManager)

  /**
   * The remote object id, by which the VM finds the object; null when the remote object has none.
   */
  override val refId: String? get() = valueData.objectId

  override val className: String? get() = valueData.className

  override val valueString: String? get() = valueData.description

  /**
   * The object is passed to calls by its id alone.
   */
  override fun createCallArgumentParam() = CallArgument(objectId = refId)

  /** An internal property such as [[Prototype]] is shown as a property of its own name. */
  open fun createInternalPropertyValue(propertyDescriptor: InternalPropertyDescriptor): ObjectProperty? =
    propertyDescriptor.value?.let { ObjectPropertyImpl(propertyDescriptor.name(), childrenManager.valueManager.createValue(it), null, null, null, 0) }
}

class WipObjectChildrenManager(val wipObject: WipObject, valueManager: WipValueManager) : VariablesHost<WipValueManager>(valueManager) {
  /**
   * Needs an object id; loading an object whose refId is null throws NullPointerException.
   */
  override fun load(): Promise<List<Variable>> =
    valueManager.commandProcessor.send(GetProperties(wipObject.refId!!, true)).then(ObjectChildrenLoadFunction(this))
}

/** Reads the function's location from its internal properties; without one, the function cannot be resolved. */
internal class FunctionDetailsLoadFunction(private val function: WipFunction) : Function<GetPropertiesResult, Promise<FunctionValue>> {
  override fun `fun`(response: GetPropertiesResult): Promise<FunctionValue> {
    // Every internal property goes through createInternalPropertyValue before the location is
    // checked; the returned properties are not kept.
    response.internalProperties?.forEach { function.createInternalPropertyValue(it) }
    // A null location rejects the promise with a message instead of giving the function.
    return if (function.location == null) Promises.rejectedPromise("Function location is unknown") else Promises.resolvedPromise(function)
  }
}

class ScopeChildrenManager(val scope: WipDeclarativeScope, valueManager: WipValueManager, private val loader: WipValueManager) : VariablesHost<WipValueManager>(valueManager) {
  /**
   * Asks by the scope's object id with false where object loading passes true; the request goes
   * through loader, which may differ from the host's own valueManager.
   */
  override fun load(): Promise<List<Variable>> = loader.commandProcessor.send(GetProperties(scope.objectId, false)).then(ChildrenLoadFunction(this))
}

/** One scope per entry of a frame's scope chain, numbered as setVariableValue numbers them. */
fun createScopes(scopes: List<ScopeValue>, callFrameId: String, valueManager: WipValueManager): Array<Scope> = Array(scopes.size) {
  // Matches the protocol's scope type to ScopeType by name; a type whose name matches no entry
  // becomes UNKNOWN.
  val type = ScopeType.entries.firstOrNull { type -> type.name == scopes[it].type().name } ?: ScopeType.UNKNOWN
  // The index is the position in the chain, so scope i is the i-th entry of scopes.
  WipDeclarativeScope(scopes[it], it, type, valueManager, callFrameId)
}
