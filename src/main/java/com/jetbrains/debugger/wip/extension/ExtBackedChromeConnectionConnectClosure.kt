package com.jetbrains.debugger.wip.extension

import java.util.function.Consumer

/** The tab reached the page to debug. */
internal class ExtBackedChromeConnectionConnectClosure(private val connection: ExtBackedChromeConnection) : Consumer<Any?> {
  override fun accept(result: Any?) = connection.startProcessing()
}
