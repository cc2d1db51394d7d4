/*
 * Wraps a V8 value handle as a debugger object whose ref, text and class name are read from the
 * handle, with children loaded by a V8ObjectChildrenManager. It also acts as a scope host that
 * names itself by its handle.
 */
package org.jetbrains.v8.value

import com.google.gson.stream.JsonWriter
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.VariablesHost
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.V8EvaluateContextValue
import org.jetbrains.v8.protocol.ScopeHost
import org.jetbrains.v8.protocol.ValueHandle

public open class V8Object(type: ValueType, val valueHandle: ValueHandle, valueManager: V8ValueManager) : V8ObjectBase(type), V8EvaluateContextValue, ValueModifier, ScopeHost {
  public override val valueString: String?
    get() = valueHandle.text()

  override val ref: Int
    get() = valueHandle.handle()

  override val childrenManager: VariablesHost<V8ValueManager> = V8ObjectChildrenManager(this, type, valueManager, valueManager)

  public override val className: String?
    get() {
      // An empty class name counts as none; a missing or plain "Object" name gives way to a
      // non-empty constructor name, so an instance whose className is "Object" but whose
      // constructor is named Point shows as Point.
      var name = StringUtil.nullize(valueHandle.className())
      if (name == null || name == "Object") {
        val constructor = valueHandle.asObject().getConstructorFunction()
        if (constructor != null) {
          val constructorName = StringUtil.nullize(constructor.name)
          if (constructorName != null) {
            name = constructorName
          }
        }
      }
      return name
    }

  // the scopes of a function
  override fun writeScope(writer: JsonWriter) {
    writer.name("functionHandle").value(ref)
  }

  /**
   * A scope request writes the same field as a scope.
   */
  override fun writeScopeRequest(writer: JsonWriter) = writeScope(writer)
}
