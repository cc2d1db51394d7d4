/*
 * Represents a remote function whose source location is loaded lazily. resolve goes through the
 * companion PromiseManager. If location is already set, it resolves at once; otherwise it requests
 * the function's properties. When the [[FunctionLocation]] internal property turns up, it is
 * stored as a MapLocationValue instead of being listed as a property. scriptId and the open-paren
 * position read that location and throw if it is still unset.
 */
package org.jetbrains.wip

import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.PromiseManager
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.ObjectProperty
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.runtime.GetProperties
import org.jetbrains.wip.protocol.runtime.InternalPropertyDescriptor
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class WipFunction internal constructor(valueData: RemoteObjectValue, valueLoader: WipValueManager) : WipObject(ValueType.FUNCTION, valueData, valueLoader), FunctionValue {
  /**
   * Volatile so that a location set by assignLocation is seen by later reads.
   */
  @Volatile internal var location: LocationValue? = null

  @Volatile private var resolvedFunction: Promise<WipFunction>? = null

  init {
    assert(valueData.type() == RemoteObjectValue.Type.FUNCTION)
  }

  override fun resolve(): Promise<FunctionValue> {
    return FUNCTION_DETAILS_LOADER.get(this)
  }

  val scriptId: String
    get() = location!!.scriptId()

  override val openParenLine: Int
    get() = location!!.lineNumber

  override val openParenColumn: Int
    get() = location!!.columnNumber

  override val scopes: Array<Scope>? get() = null

  override fun hasScopes() = ThreeState.NO

  override fun createInternalPropertyValue(propertyDescriptor: InternalPropertyDescriptor): ObjectProperty? {
    if (propertyDescriptor.name() == "[[FunctionLocation]]") {
      FUNCTION_DETAILS_LOADER.assignLocation(propertyDescriptor, this)
      // Returning null keeps the location out of the visible property list.
      return null
    }
    return super.createInternalPropertyValue(propertyDescriptor)
  }

  private companion object FUNCTION_DETAILS_LOADER : PromiseManager<WipFunction, FunctionValue>(WipFunction::class.java) {
    override fun load(function: WipFunction): Promise<FunctionValue> {
      if (function.location != null) {
        return Promises.resolvedPromise<FunctionValue>(function)
      }
      else {
        // refId must be non-null; FunctionDetailsLoadFunction handles the response.
        return function.childrenManager.valueManager.commandProcessor.send(GetProperties(function.refId!!, true))
          .thenAsync(FunctionDetailsLoadFunction(function))
      }
    }

    fun assignLocation(item: InternalPropertyDescriptor, function: WipFunction) {
      // The cast throws if the descriptor carries no value or a value that is not a map.
      function.location = MapLocationValue(item.value?.value() as Map<*, *>)
    }
  }
}
