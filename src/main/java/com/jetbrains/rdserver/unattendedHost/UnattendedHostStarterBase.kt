/*
 * Gives command-line starters of the unattended host shared helpers: failing a command with its
 * usage text, naming the local host and user, turning a project's direct-mode details into a link,
 * and printing links with warnings first.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ApplicationStarter
import com.intellij.ide.CliResult
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.apache.commons.cli.Options
import org.apache.commons.cli.help.HelpFormatter
import org.apache.commons.cli.help.TextHelpAppendable
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

abstract class UnattendedHostStarterBase : ApplicationStarter {
  protected val logger: Logger = Logger.getInstance(javaClass)

  /** Fails the command with [message] and the usage of [options]. */
  protected fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    val help = StringBuilder()
    // The usage goes into help rather than standard output, under the command name with message
    // and the options, and the command completes with exit code 1.
    HelpFormatter.builder().setHelpAppendable(TextHelpAppendable(help)).get().printHelp(getCommandName(), message, options, null, true)
    return CompletableFuture.completedFuture(CliResult(1, help.toString()))
  }

  protected fun getSshHostAddress(): String =
    try {
      InetAddress.getLocalHost().hostName
    }
    catch (e: UnknownHostException) {
      // An unresolved local host becomes an IllegalStateException that keeps the cause.
      throw IllegalStateException("the host name is unknown: ${e.message}", e)
    }

  protected fun getUserName(): String = System.getProperty("user.name")?.takeIf { it.isNotEmpty() } ?: error("the user name is unknown")

  protected fun remoteDevDirectLink(project: Project): String? =
    UnattendedHostManager.directDetails(project)?.let { "tcp://${it.address.first}:${it.address.second}#${it.joinToken}" }

  protected fun prettyPrintLinks(joinLink: String, httpLink: String, clientLink: String, errors: List<String>) {
    errors.forEach { println("WARNING: $it") }
    println("Join link: $joinLink")
    println("HTTP link: $httpLink")
    println("Client link: $clientLink")
  }
}

class OptionWithError(val value: String, val error: String? = null)

fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", true, "port to listen on")
  .addOption("l", true, "address to listen on")
