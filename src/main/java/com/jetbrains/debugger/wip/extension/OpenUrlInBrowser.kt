/*
 * Asks an extension client, over the IDE's JSON-RPC server, to open a URL. The reply is a tab id
 * sent as a number, which is turned into an Int to connect the extension-backed connection to that
 * tab; HideErrorBalloon also runs on success. A failed call sets the connection to
 * CONNECTION_FAILED with the error's message.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import com.intellij.util.Url
import com.intellij.util.io.socketConnection.ConnectionStatus
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import org.jetbrains.io.jsonRpc.Client

internal class OpenUrlInBrowser(private val connection: ExtBackedChromeConnection, private val url: Url, private val usePreliminaryPage: Boolean,
                                                     val errorBalloonAlarm: Alarm, val errorBalloonShown: AtomicReference<Boolean?>, val project: Project) : Consumer<Client> {
  override fun accept(client: Client) {
    BrowserConnectionManager.getInstance().rpcServer!!.call<Double>(client, "openUrl", url.toExternalForm(), usePreliminaryPage)
      .onSuccess { connection.connect(client, it.toInt(), url, usePreliminaryPage) }
      .onSuccess(HideErrorBalloon(this))
      .onError { connection.setState(ConnectionStatus.CONNECTION_FAILED, it.message) }
  }
}
