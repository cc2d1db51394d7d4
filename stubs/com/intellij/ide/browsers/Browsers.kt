// Stand-in for the host IDE's browser settings and launcher: one Chrome-family browser, its path the first chromium or google-chrome on PATH (null if none).
package com.intellij.ide.browsers

import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

enum class BrowserFamily { CHROME }

class WebBrowser(val id: String, val name: String, val family: BrowserFamily, val path: String?)

class WebBrowserManager {
  var browsers = listOf(WebBrowser("chrome", "Chrome", BrowserFamily.CHROME, System.getenv("PATH").orEmpty().split(File.pathSeparator)
    .flatMap { listOf(File(it, "chromium"), File(it, "google-chrome")) }.firstOrNull { it.canExecute() }?.path))

  fun findBrowserById(id: String?): WebBrowser? = browsers.firstOrNull { it.id == id }
  fun getFirstBrowser(family: BrowserFamily): WebBrowser? = browsers.firstOrNull { it.family == family }

  companion object {
    private val instance = WebBrowserManager()
    @JvmStatic fun getInstance() = instance
  }
}

/** Opens a URL in a browser; here it is only recorded in [opened], with the browser's name when one is given. */
class BrowserLauncher {
  fun browse(url: String, browser: WebBrowser?, project: Project?) { opened += if (browser == null) url else "$url in ${browser.name}" }

  companion object {
    @JvmStatic val instance = BrowserLauncher()
    @JvmField val opened = CopyOnWriteArrayList<String>()
  }
}
