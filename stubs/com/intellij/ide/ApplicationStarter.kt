// Stand-in for the host IDE's command-line starters: a named command that the IDE runs for external command lines.
package com.intellij.ide

import java.util.concurrent.Future

/**
 * Drops both arguments here; the IDE's CliResult keeps them.
 */
class CliResult(returnCode: Int, message: String?) {
  companion object {
    @JvmField val OK = CliResult(0, null)
  }
}

interface ApplicationStarter {
  fun getCommandName(): String
  fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>
}
