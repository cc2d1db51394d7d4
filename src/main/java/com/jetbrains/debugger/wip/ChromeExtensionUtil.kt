/*
 * Opens activated links from Swing hyperlink text in a given browser for a project, taking the
 * target from the event's description; other hyperlink events are ignored.
 */
package com.jetbrains.debugger.wip

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.project.Project
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object ChromeExtensionUtil {
  class ExtLinkListener(private val browser: WebBrowser, private val project: Project) : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {
      if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) BrowserLauncher.instance.browse(e.description, browser, project)
    }
  }
}
