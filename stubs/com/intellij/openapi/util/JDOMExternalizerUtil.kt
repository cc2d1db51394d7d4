// Stand-in for the host IDE's settings fields on JDOM: a field is `<name value="..."/>`, a null value a bare `<name/>`.
package com.intellij.openapi.util

import org.jdom.Element

object JDOMExternalizerUtil {
  @JvmStatic fun writeCustomField(parent: Element, fieldName: String, value: String?) {
    val field = Element(fieldName)
    if (value != null) field.setAttribute("value", value)
    parent.addContent(field)
  }

  @JvmStatic fun readCustomField(parent: Element, fieldName: String): String? = parent.getChild(fieldName)?.getAttributeValue("value")
}
