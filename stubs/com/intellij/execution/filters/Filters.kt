// Stand-in for the host IDE's console filter API: a filter finds links in a line of console text; the URL filter links every URL, opening one only records it.
package com.intellij.execution.filters

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.openapi.project.Project
import java.awt.Rectangle
import javax.swing.JComponent

interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  open class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)

  /** The links found in a line; offsets are within the whole text. */
  class Result(val resultItems: List<ResultItem>) : ResultItem(resultItems[0].highlightStartOffset, resultItems[0].highlightEndOffset, resultItems[0].hyperlinkInfo) {
    constructor(highlightStartOffset: Int, highlightEndOffset: Int, hyperlinkInfo: HyperlinkInfo?) : this(listOf(ResultItem(highlightStartOffset, highlightEndOffset, hyperlinkInfo)))
  }
}

interface HyperlinkInfo {
  fun navigate(project: Project)
}

interface HyperlinkWithHoverInfo : HyperlinkInfo {
  fun onMouseEntered(hostComponent: JComponent, linkBounds: Rectangle)
  fun onMouseExited()
}

class OpenUrlHyperlinkInfo(val url: String) : HyperlinkInfo {
  override fun navigate(project: Project) = BrowserLauncher.instance.browse(url, null, project)
}

/** Links every URL of a line, e.g. `http://[::1]:8000/` in "Serving on (http://[::1]:8000/) ...". */
open class UrlFilter(project: Project) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val lineStart = entireLength - line.length
    val items = URL_PATTERN.findAll(line).map { Filter.ResultItem(lineStart + it.range.first, lineStart + it.range.last + 1, buildHyperlinkInfo(it.value)) }.toList()
    return if (items.isEmpty()) null else Filter.Result(items)
  }

  protected open fun buildHyperlinkInfo(url: String): HyperlinkInfo = OpenUrlHyperlinkInfo(url)

  private companion object {
    val URL_PATTERN = Regex("""\b[a-zA-Z][\w+.-]*://[\w\-.~:/?#\[\]@!$&*+,;=%]*[\w\-~/#\]=%]""")
  }
}
