package org.jetbrains.wip

import com.intellij.xdebugger.frame.presentation.XValuePresentation.XValueTextRenderer
import org.jetbrains.debugger.ObjectPropertyImpl
import org.jetbrains.debugger.ValueManager
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.jsonProtocol.readJson
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.PropertyDescriptorValue
import org.jetbrains.wip.protocol.runtime.PropertyPreviewValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

/** Makes values of the protocol's remote objects; [objectGroupId] names the group they are kept in on the VM. */
class WipValueManager(val vm: WipVm, val objectGroupId: String?) : ValueManager() {
  val commandProcessor: WipCommandProcessor get() = vm.commandProcessor

  /**
   * The subtype "null" gives a primitive null and "array" gives a WipArray. Any other object
   * subtype is a plain WipObject.
   */
  fun createValue(data: RemoteObjectValue): Value = when (data.type()) {
    RemoteObjectValue.Type.FUNCTION -> WipFunction(data, this)
    RemoteObjectValue.Type.OBJECT -> when (data.subtype) {
      "null" -> PrimitiveValue(ValueType.NULL, "null")
      "array" -> WipArray(data, this)
      else -> WipObject(ValueType.OBJECT, data, this)
    }
    else -> PrimitiveValue(ValueType.valueOf(data.type().name), data.unserializableValue ?: data.value()?.toString() ?: data.description)
  }

  /**
   * A null remote value gives a variable with no value.
   */
  fun createVariable(name: String, value: RemoteObjectValue?, valueModifier: ValueModifier?) = VariableImpl(name, value?.let { createValue(it) }, valueModifier)

  /** A property of [host]; the host edits it when it is a value modifier (a scope). */
  fun createProperty(descriptor: PropertyDescriptorValue, host: SerializableValue) =
    ObjectPropertyImpl(descriptor.name(), descriptor.value?.let { createValue(it) }, descriptor.get?.let { createValue(it) as? FunctionValue }, null,
                       host as? ValueModifier, if (descriptor.writable) 1 else 0)
}

/** A value that lives on the VM and can be handed to a function call there. */
interface SerializableValue {
  val refId: String?

  fun createCallArgumentParam(): CallArgument
}

/** The call argument for [value]: the remote object, or the primitive itself. */
fun createCallArgument(value: Value): CallArgument {
  // A value with a remote id is passed by reference; without an id it falls through to be passed
  // as a primitive.
  if (value is SerializableValue && value.refId != null) {
    return value.createCallArgumentParam()
  }
  val text = value.valueString
  return when (value.type) {
    ValueType.STRING -> CallArgument(value = text)
    // Only the text "true", in any case, gives true; null gives false.
    ValueType.BOOLEAN -> CallArgument(value = text.toBoolean())
    // "42" goes as the number 42.0. NaN, the infinities and "-0" cannot be carried as JSON
    // numbers, so they go as unserializableValue. The "-0" text check is needed because -0.0 is
    // finite.
    ValueType.NUMBER -> text?.toDoubleOrNull()?.takeIf { it.isFinite() && text != "-0" }?.let { CallArgument(value = it) } ?: CallArgument(unserializableValue = text)
    // Null and bigint values go as their text, for example "10n".
    ValueType.NULL, ValueType.BIGINT -> CallArgument(unserializableValue = text)
    else -> CallArgument()
  }
}

object WipReaderService {
  /**
   * Returns the object itself.
   */
  fun get() = this

  fun parseRemoteObjectValue(reader: JsonReaderEx): RemoteObjectValue = readJson(RemoteObjectValue::class.java, reader)
}

/** Renders one item of an object preview the way a value of its type is shown. */
fun renderProperty(property: PropertyPreviewValue, renderer: XValueTextRenderer) {
  // When the preview has no value, its type name is shown instead, for example "undefined".
  val value = property.value ?: property.type()
  when {
    property.type() == "string" -> renderer.renderStringValue(value)
    property.type() == "number" || property.type() == "bigint" -> renderer.renderNumericValue(value)
    // Null is recognised by subtype, because its type is "object".
    property.type() == "boolean" || property.type() == "undefined" || property.subtype == "null" -> renderer.renderKeywordValue(value)
    else -> renderer.renderValue(value)
  }
}
