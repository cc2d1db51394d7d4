package com.jetbrains.debugger.wip

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object ChromeExtensionUtil {
  class ExtLinkListener(browser: WebBrowser, project: Project) : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {}
  }
}
