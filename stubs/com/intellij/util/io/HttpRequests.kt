// Stand-in for the host IDE's HTTP requests: a plain URLConnection.
package com.intellij.util.io

import java.net.URI
import java.net.URLConnection

object HttpRequests {
  @JvmStatic fun request(url: String) = RequestBuilder(url)

  class RequestBuilder(private val url: String) {
    // The connection gets no IDE proxy, timeout or user-agent setup.
    fun <T> connect(processor: RequestProcessor<T>) = processor.process(object : Request { override val connection = URI(url).toURL().openConnection() })
  }

  interface Request { val connection: URLConnection }

  interface RequestProcessor<T> { fun process(request: Request): T }
}
