/*
 * Renders a remote array from its protocol preview: the description, then the previewed properties
 * inside brackets separated by commas and line breaks, and an ellipsis when the preview was cut
 * short. Without a preview, computePresentation sets nothing and returns false.
 */
package org.jetbrains.wip

import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import org.jetbrains.debugger.PresentationProvider
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.runtime.ObjectPreviewValue
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import javax.swing.Icon

open class WipArray(valueData: RemoteObjectValue, valueLoader: WipValueManager) : WipObject(ValueType.ARRAY, valueData, valueLoader), PresentationProvider {
  override fun computePresentation(node: XValueNode, icon: Icon): Boolean {
    val preview = valueData.preview ?: return false
    node.setPresentation(icon, object : XValuePresentation() {
      override fun renderValue(renderer: XValuePresentation.XValueTextRenderer) {
        this@WipArray.renderValue(preview, renderer)
      }
    }, true)
    return true
  }

  private fun renderValue(preview: ObjectPreviewValue, renderer: XValuePresentation.XValueTextRenderer) {
    preview.description?.let {
      renderer.renderComment(it)
    }
    renderer.renderSpecialSymbol(" [")
    var isFirst = true
    for (property in preview.properties()) {
      // A separator goes before every property except the first, so three properties render as p1
      // ",\n" p2 ",\n" p3.
      if (isFirst) {
        isFirst = false
      }
      else {
        renderer.renderSpecialSymbol(",\n")
      }
      renderProperty(property, renderer)
    }
    // The ellipsis is drawn as a comment after the last shown property and before the closing
    // bracket.
    if (preview.overflow) {
      renderer.renderComment(",\n...")
    }
    renderer.renderSpecialSymbol("]")
  }
}
