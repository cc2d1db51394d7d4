// Stand-in for the host IDE's value presentation: renders into a text renderer; the recorder collects plain text.
package com.intellij.xdebugger.frame.presentation

/**
 * This class has no separator or show-name members, unlike the IDE's class.
 */
abstract class XValuePresentation {
  open val type: String? get() = null

  abstract fun renderValue(renderer: XValueTextRenderer)

  /**
   * This renderer has no renderError, unlike the IDE's renderer.
   */
  interface XValueTextRenderer {
    fun renderValue(value: String)
    fun renderStringValue(value: String)
    fun renderNumericValue(value: String)
    fun renderKeywordValue(value: String)
    fun renderComment(comment: String)
    fun renderSpecialSymbol(symbol: String)
  }

  class XValueTextRecorder : XValueTextRenderer {
    val text = StringBuilder()
    override fun renderValue(value: String) { text.append(value) }
    override fun renderStringValue(value: String) { text.append('"').append(value).append('"') }
    override fun renderNumericValue(value: String) { text.append(value) }
    override fun renderKeywordValue(value: String) { text.append(value) }
    override fun renderComment(comment: String) { text.append(comment) }
    override fun renderSpecialSymbol(symbol: String) { text.append(symbol) }
  }
}
