// Stand-in for the host IDE's remote content provider: requests are not tuned here.
package com.intellij.openapi.vfs.impl.http

object DefaultRemoteContentProvider {
  @JvmStatic fun addRequestTuner(url: com.intellij.util.Url, builder: com.intellij.util.io.HttpRequests.RequestBuilder) = builder
}
