// Stand-in for the host IDE's browser settings: one Chrome-family browser, its path the first chromium or google-chrome on PATH (null if none).
package com.intellij.ide.browsers

import java.io.File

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
