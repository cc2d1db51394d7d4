package org.jetbrains.v8.value

import org.jetbrains.debugger.values.ValueType
import java.util.EnumSet

internal val TYPES_WITH_ACCURATE_DISPLAY = EnumSet.of(ValueType.NUMBER, ValueType.BOOLEAN, ValueType.NULL, ValueType.UNDEFINED)

internal fun calculateType(typeString: String?, className: String?, tolerateNullType: Boolean): ValueType {
  val type = fromJsonTypeAndClassName(typeString, className)
  // A null type is returned as OBJECT only when tolerateNullType is set; otherwise the value is
  // rejected with an exception.
  if (type == null) {
    if (tolerateNullType) {
      return ValueType.OBJECT
    }
    else {
      throw IllegalStateException("Bad value object")
    }
  }
  return type
}

private val PROTOCOL_TYPE_TO_ENUM by lazy {
  hashMapOf(
    "undefined" to ValueType.UNDEFINED,
    "null" to ValueType.NULL,
    "boolean" to ValueType.BOOLEAN,
    "number" to ValueType.NUMBER,
    "string" to ValueType.STRING,
    "object" to ValueType.OBJECT,
    "function" to ValueType.FUNCTION
  )
}

fun fromJsonTypeAndClassName(protocolType: String?, className: String?): ValueType? {
  if (protocolType == null) {
    return null
  }

  // The class name wins over the protocol type: "Array" always gives ARRAY and "Date" gives
  // OBJECT. An unrecognised protocol type string returns null.
  if (className != null) {
    when (className) {
      CLASSNAME_DATE -> return ValueType.OBJECT
      CLASSNAME_ARRAY -> return ValueType.ARRAY
    }
  }

  return PROTOCOL_TYPE_TO_ENUM[protocolType]
}

private val CLASSNAME_DATE = "Date"
private val CLASSNAME_ARRAY = "Array"
