// Stand-in for the script-debugger library's values: types, primitive values and the object value base.
package org.jetbrains.debugger.values

import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.ValueManager
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariablesHost

enum class ValueType {
  OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NODE, UNDEFINED, NULL, SYMBOL, BIGINT;

  val isObjectType: Boolean get() = this == OBJECT || this == ARRAY || this == FUNCTION || this == NODE
}

interface Value {
  val type: ValueType
  val valueString: String?
}

open class PrimitiveValue(override val type: ValueType, override val valueString: String?) : Value {
  override fun toString() = valueString ?: type.name.lowercase()
}

interface ObjectValue : Value {
  val className: String?
  val properties: Promise<List<Variable>>
  fun getIndexedProperties(from: Int, to: Int, bucketThreshold: Int, consumer: IndexedVariablesConsumer, componentType: ValueType?): Promise<*>
}

abstract class ObjectValueBase<VALUE_MANAGER : ValueManager>(override val type: ValueType) : ObjectValue {
  abstract val childrenManager: VariablesHost<VALUE_MANAGER>

  override val properties: Promise<List<Variable>> get() = childrenManager.get()
  override val className: String? get() = null
  override val valueString: String? get() = null

  override fun getIndexedProperties(from: Int, to: Int, bucketThreshold: Int, consumer: IndexedVariablesConsumer, componentType: ValueType?): Promise<*> =
    Promises.rejectedPromise<Any?>("Not supported")
}

interface FunctionValue : ObjectValue {
  fun resolve(): Promise<FunctionValue>
  val openParenLine: Int
  val openParenColumn: Int
  val scopes: Array<Scope>?
  fun hasScopes(): ThreeState
}

abstract class IndexedVariablesConsumer : Obsolescent {
  override val isObsolete: Boolean get() = false
  abstract fun consumeRanges(ranges: IntArray?, groupSize: Int)
  abstract fun consumeVariables(variables: List<Variable>)
}
