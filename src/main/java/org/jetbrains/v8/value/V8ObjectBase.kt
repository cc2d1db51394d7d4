/*
 * Objects are edited by evaluating an assignment with the object bound as a and the new value as
 * b. V8ObjectChildrenManager loads children in two requests: it looks the object's own ref up,
 * then hands that handle to loadProperties. loadProperties looks up only the property refs the
 * first lookup did not already bring.
 */
package org.jetbrains.v8.value

import com.google.gson.Gson
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.ValueModifierUtil
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.ObjectValueBase
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.protocol.ObjectValueHandle

/** An object value whose properties are set and read by evaluating on it. */
abstract class V8ObjectBase(type: ValueType) : ObjectValueBase<V8ValueManager>(type), ValueModifier {
  abstract val ref: Int

  /**
   * Gson writes the name as a JSON string literal, so a name such as x"y becomes a["x\"y"]. The
   * variable's value changes only after the evaluation succeeds.
   */
  override fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<*> =
    evaluateContext.evaluate("a[${Gson().toJson(variable.name)}] = b", mapOf("a" to this, "b" to newValue)).then { variable.value = newValue }

  override fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext) = ValueModifierUtil.setValue(variable, newValue, evaluateContext, this)

  override fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext) = ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "a")
}

/** Loads the properties of an object by looking its handle up. */
class V8ObjectChildrenManager(private val obj: V8Object, type: ValueType, valueManager: V8ValueManager, private val loader: V8ValueManager) : VariablesHost<V8ValueManager>(valueManager) {
  override fun load(): Promise<List<Variable>> {
    // A manager marked obsolete cancels the promise instead of sending a lookup.
    if (valueManager.isObsolete) {
      return Promises.cancelledPromise()
    }
    // The lookup result must map obj.ref to a V8Object; otherwise getValue or the cast throws.
    return loader.lookup(listOf(obj.ref)).thenAsync {
      updateCacheStamp()
      // The lookup result is passed as known, so the values it already holds are not requested
      // again.
      loader.loadProperties((it.getValue(obj.ref) as V8Object).valueHandle.asObject(), it, obj)
    }
  }
}

/** The named properties of [objectHandle]; values not among [known] are looked up. */
internal fun V8ValueManager.loadProperties(objectHandle: ObjectValueHandle, known: Map<Int, Value?>, modifier: ValueModifier?): Promise<List<Variable>> {
  // Properties without a name are dropped and give no variable.
  val properties = objectHandle.properties().orEmpty().filter { it.name != null }
  val missing = properties.map { it.ref }.filter { it !in known }
  // With known holding ref 3 and properties referring to 3 and 5, only 5 is looked up and merged
  // in; if nothing is missing, no request is sent.
  val values = if (missing.isEmpty()) Promises.resolvedPromise(known) else lookup(missing).then { known + it }
  // A ref absent from the merged map gives a variable with a null value.
  return values.then { properties.map { property -> VariableImpl(property.name!!, it[property.ref], modifier) } }
}
