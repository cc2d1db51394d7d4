/*
 * Starts the connection's processing when called, whatever result it gets.
 */
package com.jetbrains.debugger.wip.extension

import java.util.function.Consumer

internal class StartProcessing(private val connection: ExtBackedChromeConnection) : Consumer<Any?> {
  override fun accept(result: Any?) = connection.startProcessing()
}
