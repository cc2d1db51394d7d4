// Stand-in for the host IDE's remote content provider: no request tuning is configured here.
package com.intellij.openapi.vfs.impl.http

import com.intellij.util.Url
import com.intellij.util.io.HttpRequests

object DefaultRemoteContentProvider {
  @JvmStatic fun addRequestTuner(url: Url, builder: HttpRequests.RequestBuilder) = builder
}
