package com.jetbrains.debugger.wip

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object ChromeExtensionUtil {
  /** The link of a message about the browser's extension; there is no extension page to open here. */
  class ExtLinkListener(private val browser: WebBrowser, private val project: Project) : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {}
  }
}
