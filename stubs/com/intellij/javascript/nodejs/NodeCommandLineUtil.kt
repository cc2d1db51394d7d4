// Stand-in for the host IDE's Node.js command-line helpers: the address a local node's inspector listens on.
package com.intellij.javascript.nodejs

import java.net.InetAddress

object NodeCommandLineUtil {
  @JvmStatic fun getNodeLoopbackAddress(): InetAddress = InetAddress.getByName("127.0.0.1")
}
